/*
 * Shows, clears and checks one app notification that is always posted under the same id, so a new
 * show() replaces the previous one and clear() removes it. On Android O and later, show() creates
 * a channel and registers it before notifying; older versions use the compat builder without a
 * channel. isShowingNotify records whether show() or clear() ran last. isNotificationEnabled asks
 * the app-ops service through reflection, and getAppIconId supplies the small icon for both
 * builders.
 */
package com.pelrevex.plugin.speaker.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationHelper {
    private static final String CHANNEL_ID = "location_xm_123";
    private static final String CHANEL_NAME = "location";
    private static final int notifyId = 200606123;
    public static boolean isShowingNotify;

    /**
     * Builds and posts the notification; setOnline decides whether it is persistent and opens the
     * app when tapped.
     */
    @TargetApi(26)
    public static void show(Context context, String title, String content, boolean setOnline, boolean isLocate) {
        // 1.获取通知管理器对象
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //需要判断当前版本是否支持通道
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channel = new NotificationChannel(CHANNEL_ID,
                    CHANEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(false);
        }


        // 2.创建Notification对象
        /**
         * 第一个参数：上下文
         * 第二个参数：通道ID
         */
        Notification notification = null;

        PendingIntent intentKeep = null;
        // Only an online notification gets a content intent, which starts the package's launch
        // activity; otherwise intentKeep stays null and a tap starts nothing.
        if (setOnline) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intentKeep = PendingIntent.getActivity(context, 0, intent, 0);
        }
        // The builder constructor that takes a channel id exists only from API 26, hence the same
        // version split as for the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**
             * channelId的构造函数，必须判断api大小
             */
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(getAppIconId(context))
                    .setColor(Color.parseColor("#FEDA26"))
                    .setTicker("定位中")
                    .setContentIntent(intentKeep)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(getAppIconId(context))
                    .setColor(Color.parseColor("#FEDA26"))
                    .setTicker("定位中")
                    .setContentIntent(intentKeep)
                    .build();
        }

        // Online: FLAG_ONGOING_EVENT keeps the notification from being swiped away; offline:
        // FLAG_AUTO_CANCEL dismisses it when tapped.
        notification.flags |= setOnline ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;

        // 3.发起通知
        /**
         * id:通知的ID
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On O and later the channel must be registered before notify, or the notification is
            // not shown; creating a channel with an existing id again is allowed.
            manager.createNotificationChannel(channel);
        }

        manager.notify(notifyId, notification);
        isShowingNotify = true;
    }


    /**
     * Cancels by the shared id, so it removes only what show() posted.
     */
    public static void clear(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
        isShowingNotify = false;
    }


    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * Looks up AppOpsManager's checkOpNoThrow method and its OP_POST_NOTIFICATION field by name
     * and checks that op for this app's uid and package. Any failure, such as a missing method or
     * field or a type mismatch, is caught and returns false.
     */
    @SuppressLint("NewApi")
    public static boolean isNotificationEnabled(Context context) {

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the application's icon resource id, or 0 if the package lookup throws.
     */
    public static int getAppIconId(Context context) {
        int id = 0;
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            id = packageinfo.applicationInfo.icon;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return id;
    }
}
