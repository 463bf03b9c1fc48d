/*
 * Stores the plugin's settings in a private SharedPreferences file that is opened lazily on first
 * use. Each public accessor maps one SettingKey to a typed read or write helper with a fixed
 * default, and every helper calls init first. init takes its context from
 * KeepAliveService.getContext(), so the service's onCreate must have run before any call.
 */
package com.pelrevex.plugin.speaker.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrevex.plugin.speaker.service.KeepAliveService;

public class SettingHelper {
    private static final String SP_FILE_NAME = "settings";
    private static SharedPreferences sp;

    /**
     * synchronized so that concurrent first calls open the preferences only once.
     */
    private static synchronized void init() {
        if (sp == null) {
            sp = KeepAliveService.getContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    private static String read(String key, String defaultValue) {
        init();
        return sp.getString(key, defaultValue);
    }

    private static void write(String key, String value) {
        init();
        // apply updates memory at once and writes to disk in the background, so the next read
        // already sees the value.
        sp.edit().putString(key, value).apply();
    }

    private static boolean read(String key, boolean defaultValue) {
        init();
        return sp.getBoolean(key, defaultValue);
    }

    private static void write(String key, int value) {
        init();
        sp.edit().putInt(key, value).apply();
    }

    private static int read(String key, int defaultValue) {
        init();
        return sp.getInt(key, defaultValue);
    }

    private static void write(String key, boolean value) {
        init();
        sp.edit().putBoolean(key, value).apply();
    }

    public static String getURL() {
        // A built-in address is used when no URL was ever saved.
        return read(SettingKey.URL, "http://203.0.113.10:8070/m.api");
    }

    public static void setURL(String url) {
        write(SettingKey.URL, url);
    }

    public static void setToken(String token) {
        write(SettingKey.TOKEN, token);
    }
    public static String getToken() {
        // Empty by default; KeepAliveService never sends an empty token.
        return read(SettingKey.TOKEN, "");
    }

    public static boolean getShowNotify() {
        return read(SettingKey.SHOW_NOTIFY, true);
    }

    public static void setShowNotify(boolean isShowNotify) {
        write(SettingKey.SHOW_NOTIFY, isShowNotify);
    }

    public static String getNotifyTip() {
        return read(SettingKey.NOTIFY_TIP, "");
    }

    public static void setNotifyTip(String message) {
        write(SettingKey.NOTIFY_TIP, message);
    }

    /**
     * 是否一直后台运行
     */
    public static boolean isPermanent() {
        return read(SettingKey.PERMANET, true);
    }

    public static void setPermanent(boolean isPermanent) {
        write(SettingKey.PERMANET, isPermanent);
    }
}
