/*
 * Key strings shared by SettingHelper's preferences and by the intent extras that SpeakerModule
 * sends and KeepAliveService reads.
 */
package com.pelrevex.plugin.speaker.common;

public class SettingKey {
    /**
     * 播报的url地址
     */
    public static String URL = "url";
    /**
     * 服务携带的token信息
     */
    public static String TOKEN = "token";
    /**
     * 是否显示通知
     */
    public static String SHOW_NOTIFY = "isShowNotify";
    /**
     * 显示在通知上的描述信息
     */
    public static String NOTIFY_TIP = "notifyTip";

    /**
     * 是否一直后台运行
     */
    public static String PERMANET = "isPermanent";
}
