/*
 * Writes log4j messages to one file per day, named yyyy-MM-dd.log, under a configurable directory,
 * and also sends them to logcat. Each public logging method is synchronized, calls init() first,
 * and puts the caller's stack frame on the line before the message. init() reconfigures log4j only
 * when today's file name differs from the cached fileName, and then deletes files past the
 * retention period. The debug and directory setters clear fileName so the next log call
 * reconfigures; setExiredDay does not, so a new retention value takes effect at the next
 * reconfiguration.
 */
package com.pelrevex.plugin.speaker.tools;

import android.text.format.DateFormat;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogTool {
    protected static Logger logger;
    /**
     * Name of the file log4j was last configured for; null makes init() reconfigure on the next
     * call.
     */
    protected static String fileName;
    protected static boolean isDebug;
    protected static String LogDirPath = "/storage/sdcard0/DefaultAppLog";

    /**
     * Retention in days for deleteExpiredLog; because it is a long, the millisecond product below
     * is computed in long and cannot overflow int.
     */
    protected static long exiredDay = 100;//保留的天数

    public static void setIsDebug(boolean v) {
        isDebug = v;
        fileName = null;
    }

    public static void setLogDirPath(String v) {
        LogDirPath = v;
        fileName = null;
    }

    public static void setExiredDay(long day) {
        exiredDay = day;
    }


    protected static File onCreateLogDir() {
        File dir = new File(LogDirPath);
        if (dir.exists() == false || dir.isDirectory() == false) {
            dir.mkdirs();
        }

        return dir;
    }

    protected static void deleteExpiredLog(File dir) {
        if (dir == null || dir.exists() == false || dir.isDirectory() == false) {
            return;
        }

        File[] files = dir.listFiles();
        if (null != files) {
            // Example: with 100 days the cutoff is 100 * 86,400,000 = 8,640,000,000 ms before now.
            long expDate = System.currentTimeMillis() - exiredDay * 24 * 3600 * 1000L;
            String expiredFileName = DateFormat.format("yyyy-MM-dd", expDate) + ".log";

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Names are compared as text, so every file whose name sorts at or before the
                // cutoff day's name is deleted, including the cutoff day itself; yyyy-MM-dd names
                // sort in date order.
                if (null != file && file.getName().compareToIgnoreCase(expiredFileName) <= 0) {
                    file.delete();
                }
            }

        }
    }

    protected static synchronized void init() {
        CharSequence day = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis());
        String name = day.toString() + ".log";
        // Same day as the current configuration, so there is nothing to do; the logger is set up
        // once per day, or again after a setter clears fileName.
        if (name.equalsIgnoreCase(fileName)) {
            return;
        }

        File dir = onCreateLogDir();

        fileName = name;
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(new File(dir, fileName).getAbsolutePath());

        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setInternalDebugging(true);

        logConfigurator.setFilePattern("%d{HH:mm:ss,SSS} %p %m%n");

        // No size limit, so each day stays in a single file.
        logConfigurator.setMaxFileSize(Long.MAX_VALUE);

        logConfigurator.setImmediateFlush(true);

        logConfigurator.configure();

        logger = Logger.getLogger("Log4J");

        //删除过期的log.
        deleteExpiredLog(dir);
    }

    protected static String getExtraInfoIntitle() {
        StackTraceElement[] array = Thread.currentThread().getStackTrace();
        // Index 4 skips the stack-walking frames, this method and the public logging method, so
        // the prefix names the code that called LogTool; a shorter stack gives an empty prefix.
        if (null != array && array.length >= 5) {
            return array[4].toString();
        }

        return "";
    }

    protected static String getStackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String txtData = writer.toString();
        /**
         * 对于文本文件，Windows 使用“回车符,换行符”作为行的结尾，而 UNIX 只使用“换行符”。
         */
        txtData = txtData.replaceAll("\n", "\r\n");
        return txtData;
    }

    public static synchronized void error(Throwable ex) {
        init();
        String temp = "";

        temp += (getExtraInfoIntitle() + "\r\n");

        temp += getStackTrace(ex);

        logger.error(temp);
    }

    public static synchronized void warn(Throwable ex) {
        init();
        String temp = "";

        temp += (getExtraInfoIntitle() + "\r\n");
        temp += getStackTrace(ex);
        logger.warn(temp);
    }

    public static synchronized void debug(String text) {
        if (isDebug) {
            init();
            String temp = "";

            temp += (getExtraInfoIntitle() + "\r\n");
            temp += text;
            temp += "\r\n";
            logger.debug(temp);
        }
    }

    public static synchronized void info(String text) {
        init();
        String temp = "";

        temp += (getExtraInfoIntitle() + "\r\n");
        temp += text;
        temp += "\r\n";
        logger.info(temp);
    }
}
