/*
 * Logs each uncaught exception through LogTool, then hands it to the default handler captured at
 * construction, so normal crash handling still follows.
 */
package com.pelrevex.plugin.speaker.component;

import com.pelrevex.plugin.speaker.tools.LogTool;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    protected Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler() {
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogTool.error(throwable);
        mDefaultHandler.uncaughtException(thread, throwable);
    }
}
