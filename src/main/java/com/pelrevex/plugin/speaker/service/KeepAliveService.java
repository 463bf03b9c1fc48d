/*
 * Keeps one OkHttp WebSocket open in the background and speaks the messages it receives.
 * onStartCommand dispatches on an operation tag: start saves the URL, drops the stored token,
 * rebuilds client and request and connects; token saves and sends the token; a null intent reuses
 * the saved URL and token. A watchdog thread, started once per run, reconnects every 20 seconds
 * while isRun holds and isConn is false. Each connect installs a new listener in mListener, and
 * only that newest listener's callbacks change isConn and mWebSocket, with closeWebSocket and
 * onOpen sharing the service's lock.
 */
package com.pelrevex.plugin.speaker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.speaker.common.SettingHelper;
import com.pelrevex.plugin.speaker.common.SettingKey;
import com.pelrevex.plugin.speaker.component.CrashHandler;
import com.pelrevex.plugin.speaker.model.TransForData;
import com.pelrevex.plugin.speaker.tools.LogTool;
import com.pelrevex.plugin.speaker.tools.NotificationHelper;
import com.pelrevex.plugin.speaker.voice.VoicePlay;
import com.pelrevex.plugin.speaker.voice.VoiceSpeaker;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 后台保持WebSocket连接，并播报收到的语音消息
 */
public class KeepAliveService extends Service {
    /**
     * Extra key and the two values that onStartCommand dispatches on; any other value is logged
     * and ignored.
     */
    public static final String OPERATION_EXTRA = "operationExtra";
    public static final String OPERATION_START = "operationStart";
    public static final String OPERATION_TOKEN = "operationToken";

    /**
     * Application context set in onCreate and never cleared; SettingHelper and the message handler
     * read it, so they need onCreate to have run.
     */
    protected static Context context;

    protected OkHttpClient client;
    protected Request request;
    protected WebSocket mWebSocket;
    /**
     * The listener of the newest connect attempt; callbacks of any older socket change no state.
     */
    protected volatile WebSocketListener mListener;
    protected int retryCount;
    protected long lastTimeInterval;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * isRun keeps the watchdog looping and allows reconnects; isConn tells the watchdog that a
     * link is up or pending. Both are volatile because the watchdog and OkHttp's callback threads
     * read them.
     */
    protected volatile boolean isRun = false;
    protected volatile boolean isConn = false;
    /**
     * Sent on each successful open; null or empty sends nothing.
     */
    protected String token = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogTool.setIsDebug(false);
        LogTool.setLogDirPath(new File(new File(Environment.getExternalStorageDirectory(), "AppLog"), getPackageName() + ".service").getAbsolutePath());
        LogTool.info("KeepAliveService onCreate:");

        // 设置程序异常处理类
        onInitUncaughtExceptionHandler();
        // 保持CPU唤醒
        pausePowerSleep();
        // 初始化播报器
        initSpeaker();

        context = this.getApplicationContext();
        // Lets the first onStartSpeaker start the watchdog.
        isRun = false;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onDestroy() {
        // isRun is cleared before closing so the watchdog stops and reConnectWebSocket refuses to
        // connect; then the socket closes, the wake lock is released and the notification is
        // removed.
        LogTool.info("KeepAliveService onDestroy:");

        // 标识操作状态，服务销毁
        isRun = false;

        // 关闭链接
        closeWebSocket();

        // 释放唤醒锁
        resumePowerSleep();

        // 清除通知栏通知
        NotificationHelper.clear(getApplicationContext());

        // 继续执行后续销毁事件
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        LogTool.info("KeepAliveService onStartCommand:");

        // The system re-creates a killed sticky service with a null intent, so the saved URL and
        // token replace the missing extras.
        if (null == intent) {
            // 系统重启服务时intent为空，使用上一次保存的设置
            LogTool.info("KeepAliveService onStartCommand: intent == null，可能是开机自启启动的！");

            // 首次进来读取上一次设置的东西
            String url = SettingHelper.getURL();
            this.token = SettingHelper.getToken();

            // 开启服务
            onStartSpeaker(url);
        } else {
            // 根据intent的不同进行分发处理

            if (OPERATION_START.equals(intent.getStringExtra(OPERATION_EXTRA))) {
                // 开启服务
                String url = intent.getStringExtra(SettingKey.URL);

                // 防止读取上一次的token
                SettingHelper.setToken("");
                // Cleared in memory and in storage, so neither this connection's onOpen nor a
                // later restart sends the old token; setToken must be called again.
                this.token = null;

                onStartSpeaker(url);
            } else if (OPERATION_TOKEN.equals(intent.getStringExtra(OPERATION_EXTRA))) {
                // 设置token
                this.token = intent.getStringExtra(SettingKey.TOKEN);
                // Set even when empty, which also stops onOpen from sending an older token.
                onSetToken(this.token);
            } else {
                // 未知命令
                LogTool.info("KeepAliveService onStartCommand: 未知命令，不执行任何操作！");
            }
        }

        // The base method returns START_STICKY for apps targeting API 5 or later, which is what
        // makes the null-intent restart above happen.
        return super.onStartCommand(intent, 0, startId);
    }

    /**
     * Shows the notification before the URL check, so it appears even for an empty URL. A valid
     * URL replaces any current socket, and the watchdog starts only if none is running.
     */
    protected void onStartSpeaker(String url) {
        // 发送通知
        NotificationHelper.show(getContext(), "语音播报服务", "正在后台运行", true, false);

        // 开启服务
        LogTool.info("KeepAliveService onStartSpeaker: ");

        if (TextUtils.isEmpty(url)) {
            LogTool.info("KeepAliveService onStartSpeaker: url不能为空！");
            return;
        }

        // 持久化开机自启参数
        SettingHelper.setURL(url);

        // 关闭链接
        closeWebSocket();

        // 初始链接信息
        onInitWebSocket(url);

        // 开启链接
        connectWebSocket();

        // 每20秒检查链接是否断开，断开就重连
        if (!isRun) {
            // Set before the thread starts so that later calls skip this block; the one thread
            // then serves every later URL, since reconnects use the current client and request.
            isRun = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRun) {
                        LogTool.info("KeepAliveService onStartCommand: 我每隔20s执行一次");
                        try {
                            Thread.sleep(20 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogTool.error(e);
                        }

                        // isConn turns true when an attempt starts and false only on close,
                        // failure or a failed send, so an attempt that is still pending is not
                        // duplicated.
                        if (isRun && !isConn) {
                            // 服务仍在运行但未连接，重连
                            reConnectWebSocket();
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Saves the token for restarts and sends it now; with no open socket, sendMessage only logs,
     * and onOpen later sends the token field.
     */
    protected void onSetToken(String token) {
        // 设置token
        LogTool.info("KeepAliveService onSetToken: ");

        if (TextUtils.isEmpty(token)) {
            LogTool.info("KeepAliveService onSetToken: token不能为空！");
            return;
        }

        // 持久化token参数
        SettingHelper.setToken(token);

        // 通过socket发送token
        sendMessage(token);
    }

    /**
     * mWebSocket is set only in onOpen, so a message sent before the link opens is logged and
     * dropped.
     */
    protected void sendMessage(String message) {
        if (null != mWebSocket) {
            try {
                mWebSocket.send(message);
            } catch (Exception e) {
                LogTool.error(e);

                // Marks the link down so the watchdog reconnects on its next tick.
                isConn = false;
                mWebSocket = null;
            }
        } else {
            LogTool.info("KeepAliveService sendMessage: mWebSocket为空，无法发送数据！");
        }
    }

    protected void onInitWebSocket(String url) {
        LogTool.debug(String.format(Locale.CHINA, "KeepAliveService onInitWebSocket: 初始化WebSocket, url = %1$s", url));

        // Pings every 5 s let OkHttp fail a link whose pong does not arrive, which ends in
        // onFailure and so in a reconnect.
        client = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(5, TimeUnit.SECONDS) // 保持连接的间隔
                .build();
        // OkHttp accepts ws and wss here, mapping them to http and https; an invalid URL throws.
        request = new Request.Builder().url(url).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onInitUncaughtExceptionHandler() {
        // Replaces the process-wide default; CrashHandler passes each crash on to the handler it
        // replaced.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    protected void reConnectWebSocket() {
        retryCount++;
        lastTimeInterval = System.currentTimeMillis();

        if (!isRun) {
            LogTool.info("KeepAliveService connectWebSocket: 当前服务已经停止，不需要再重连了...");
            return;
        }

        connectWebSocket();
    }

    protected void connectWebSocket() {
        // Both come from onInitWebSocket, so a reconnect before any valid start does nothing.
        if (null == client || null == request) {
            LogTool.info("KeepAliveService connectWebSocket: client和request不能为空！");
            return;
        }

        LogTool.info("KeepAliveService connectWebSocket: 尝试连接WebSocket...");

        // Stored before the socket starts, so callbacks of any earlier socket see this !=
        // mListener and change nothing.
        mListener = createListener();
        client.newWebSocket(request, mListener);
    }

    /**
     * Clears the reference so sendMessage stops using this socket. An attempt that has not opened
     * yet is closed by its listener when it opens.
     */
    public synchronized void closeWebSocket() {
        // A local copy, since the listener clears mWebSocket on another thread.
        WebSocket webSocket = mWebSocket;
        mListener = null;
        if (null != webSocket) {
            // Cancelled only where the close request can no longer be sent.
            if (!webSocket.close(1001, "客户端主动关闭连接")) {
                webSocket.cancel();
            }
            mWebSocket = null;
        }
    }

    /**
     * 创建监听器
     *
     * @return WebSocketListener
     */
    private WebSocketListener createListener() {
        isConn = true;
        // Cleared so that sendMessage skips sending until this attempt opens.
        mWebSocket = null;

        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Held with closeWebSocket's lock, so a socket that it has let go is closed here.
                synchronized (KeepAliveService.this) {
                    if (this != mListener) {
                        webSocket.close(1001, "客户端主动关闭连接");
                        return;
                    }
                    isConn = true;
                    LogTool.info("KeepAliveService createListener open:" + response.toString());

                    // 开启成功，就把链接赋值给全局
                    mWebSocket = webSocket;
                }

                // 链接成功，就发送token
                if (!TextUtils.isEmpty(token)) {
                    // Outside the lock: if closeWebSocket ran meanwhile, mWebSocket is null and
                    // sendMessage only logs.
                    sendMessage(token);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogTool.debug("KeepAliveService createListener onMessage:" + text);

                // 转换判断是否播放和可否回复
                if (!TextUtils.isEmpty(text)) {
                    try {
                        // Invalid JSON or a null result ends in the catch and is only logged;
                        // absent fields stay false, 0 or null.
                        TransForData transForData = JSON.parseObject(text, TransForData.class);
                        if (transForData.isNeedPlay()) {
                            VoicePlay.with(context).play(transForData.getHeader(), transForData.getData(), transForData.isFooter());
                        }

                        if (transForData.isNeedResponse()) {
                            // Replies on the socket that delivered the message, with needPlay and
                            // needResponse false, so by this handler's own rules the reply asks
                            // for neither.
                            webSocket.send(JSON.toJSONString(new TransForData(false, false, "收到你发的消息，这是我的回复")));
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                LogTool.debug("KeepAliveService createListener onMessage:" + bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                // Answers the server's close, so the socket does not stay half-closed.
                webSocket.close(1000, null);
                // onClosing, onClosed and onFailure of the newest attempt mark the link as down;
                // the watchdog reconnects on its next tick.
                if (this == mListener) {
                    isConn = false;
                    mWebSocket = null;
                }

                LogTool.info(String.format(Locale.CHINA, "KeepAliveService createListener onClosing: code = %1$d, reason = %2$s", code, reason));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                if (this == mListener) {
                    isConn = false;
                    mWebSocket = null;
                }

                LogTool.info(String.format(Locale.CHINA, "KeepAliveService createListener onClosed: code = %1$d, reason = %2$s", code, reason));

            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                if (this == mListener) {
                    isConn = false;
                    mWebSocket = null;
                }

                LogTool.info("KeepAliveService createListener onFailure: ");
                LogTool.error(t);
            }
        };
    }

    protected void initSpeaker() {
        // 播报器设置
        LogTool.info("KeepAliveService initSpeaker: ");
        VoiceSpeaker speaker = VoiceSpeaker.getInstance(this);
        speaker.setPlayRatio(0.9f);
        speaker.setMinMaxPlayEnd(0, 1500);
    }

    protected void pausePowerSleep() {
        LogTool.info("KeepAliveService pausePowerSleep:");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // 获取唤醒锁，防止CPU休眠
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KeepAliveService.class.getName());
            wakeLock.acquire();
        }
    }

    protected void resumePowerSleep() {
        LogTool.info("KeepAliveService resumePowerSleep:");
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
