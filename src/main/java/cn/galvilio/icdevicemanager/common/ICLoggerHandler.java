/*
 * Static logging front end for the SDK. Init builds the log directories under the app's files
 * directory, stores the root in ICCacheManager and starts ICLogger. Each level method calls the
 * private log method. log first sends a formatted message to the optional hook delegate. Then,
 * only when ICConfigManager holds a context, it swaps in the caller's file, method and line and
 * passes the raw format and arguments to ICLogger.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import com.galvilio.logger.ICLogger;

import java.io.File;

import logging.PacketEncoder;

public class ICLoggerHandler {
    /**
     * Init reassigns this field, so a second Init call nests another "icblesdklogcache" level into
     * the path.
     */
    private static String BASE_PATH = File.separator + "galvilio" + File.separator;
    private static String CATEGORY_NAME = "ICDeviceManager";
    private static String DISK_CACHE_PATH = (File.separator + "dmlogs");
    private static String LOG_PATH = (File.separator + "cache");
    private static ICLoggerHookDelegate m_delegate = null;

    public static void Init(Context context) {
        // With "/" as separator this yields "/galvilio/icblesdklogcache" under the files
        // directory.
        String basePath = BASE_PATH + "icblesdklogcache";
        String rootPath = context.getFilesDir() + basePath;
        // Cached so that getLogPath can return the root without a Context.
        ICCacheManager.shared().setStringValue("log_path", rootPath);
        BASE_PATH = basePath;
        ICCommon.mkdirs(rootPath + DISK_CACHE_PATH);
        ICCommon.mkdirs(rootPath + LOG_PATH);
        ICLogger.init(rootPath + DISK_CACHE_PATH, rootPath + LOG_PATH);
    }

    public static ICLoggerHookDelegate getHook() {
        return m_delegate;
    }

    public static String getLogPath() {
        // Returns "" when no context is set, even if Init stored a path earlier.
        return ICConfigManager.shared().getContext() == null ? "" : ICCacheManager.shared().getStringValue("log_path");
    }

    private static void log(String tag, String threadName, PacketEncoder level, String fileName, String methodName, Integer line, String format, Object... args) {
        String message;
        if (m_delegate != null) {
            // Formatting happens only when there are arguments, so a message without arguments
            // reaches the hook verbatim, even if it contains '%'.
            if (args == null || args.length <= 0) {
                message = format;
            } else {
                message = String.format(format, args);
            }
            // The level reaches the hook as the enum's ordinal, not as the enum itself.
            m_delegate.onReceiveHookLog("HOOK", tag, threadName, level.ordinal(), fileName, methodName, line, message);
        }
        if (ICConfigManager.shared().getContext() != null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The caller frame is found by position, so this works only while each public method
            // calls log directly; an extra wrapper level shifts the frame.
            if (stackTrace != null && stackTrace.length >= 5) {
                // location of the code that called the public log method
                StackTraceElement stackTraceElement = stackTrace[4];
                String callerFileName = stackTraceElement.getFileName();
                if (callerFileName == null) {
                    callerFileName = "";
                }
                int lineNumber = stackTraceElement.getLineNumber();
                methodName = stackTraceElement.getMethodName();
                fileName = callerFileName.replace(".java", "");
                line = Integer.valueOf(lineNumber);
            }
            // ICLogger gets the unformatted format and arguments, unlike the hook, which gets the
            // finished message.
            ICLogger.log(CATEGORY_NAME, tag, threadName, level, fileName, methodName, line, format, args);
        }
    }

    public static void logDebug(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelDebug, null, null, 0, format, args);
    }

    public static void logError(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelError, null, null, 0, format, args);
    }

    public static void logFatal(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelFatal, null, null, 0, format, args);
    }

    public static void logInfo(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelInfo, null, null, 0, format, args);
    }

    public static void logVerbose(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelVerbose, null, null, 0, format, args);
    }

    public static void logWarn(String tag, String format, Object... args) {
        log(tag, Thread.currentThread().getName(), PacketEncoder.kLogLevelWarn, null, null, 0, format, args);
    }

    /**
     * Replaces any earlier hook; passing null stops hook delivery.
     */
    public static void setHook(ICLoggerHookDelegate m_delegate) {
        ICLoggerHandler.m_delegate = m_delegate;
    }
}
