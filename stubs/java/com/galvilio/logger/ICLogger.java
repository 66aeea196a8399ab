/*
 * Stand-in for the SDK maker's logger library (not to be had here): only the members
 * ICLoggerHandler calls; it writes the log file for real.
 */
package com.galvilio.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import logging.PacketEncoder;

/**
 * File logger. Each line is appended to "&lt;category&gt;_yyyyMMdd.log" in the log directory given to
 * init, and the message also goes to the app's log (logcat, tag = category); nothing is written
 * before init.
 */
public class ICLogger {
    private static String logDir;

    /**
     * @param cacheDir directory for cached logs; lines are written straight to logDir, so
     *                 nothing is kept there
     * @param logDir   existing directory of the log files
     */
    public static synchronized void init(String cacheDir, String logDir) {
        ICLogger.logDir = logDir;
    }

    /**
     * Appends one line: time, level, category, tag, thread, caller location and the message,
     * which is format filled with args (format as it is when there are none or they do not fit).
     */
    public static synchronized void log(String category, String tag, String threadName, PacketEncoder level,
                                        String fileName, String methodName, Integer line, String format, Object... args) {
        if (logDir == null) {
            return;
        }
        String message = format;
        if (args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                message = format;
            }
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        String text = String.format(Locale.US, "%s %s [%s][%s][%s][%s:%s:%s] %s\n", time,
                level.name().substring("kLogLevel".length()).toUpperCase(Locale.US),
                category, tag, threadName, fileName, methodName, line, message);
        android.util.Log.println(level.ordinal() + 2, category, "[" + tag + "] " + message);
        try (FileWriter writer = new FileWriter(new File(logDir, category + "_" + day + ".log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        }
    }
}
