/*
 * Logs fatal uncaught throwables process-wide and then chains to the default handler that was in
 * place before; shared() builds the single instance under a lock and installs it as the default
 * handler once.
 */
package cn.galvilio.icdevicemanager.manager.err;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

public class ICErrorManager implements ICUncaughtExceptionHandler {
    static private ICErrorManager errorManager = null;
    static private final Integer lock = 1;
    static private Thread.UncaughtExceptionHandler previousHandler = null;

    public static Exception createCustomError(int code, String message) {
        return new Exception();
    }

    public static Exception createError(ICErrorCode code) {
        return new Exception();
    }

    public static Exception createSystemError(int code, String message) {
        return new Exception();
    }

    public static String getErrorStringByCode(ICErrorCode code) {
        return "";
    }


    public static ICErrorManager shared() {
        synchronized (lock) {
            if (errorManager == null) {
                errorManager = new ICErrorManager();

                // The old handler must be read before the swap, or it would be this manager and
                // uncaughtException would call itself.
                previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(errorManager);
            }
        }
        return errorManager;
    }


    /**
     * Constructing directly installs nothing; only shared() sets the default handler.
     */
    public ICErrorManager() {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the throwable, then passes it on to the replaced default handler.
        ICLoggerHandler.logFatal("ICDMGR", "Fatal Error: " + e.toString());
        // With no earlier handler the throwable is only logged.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
