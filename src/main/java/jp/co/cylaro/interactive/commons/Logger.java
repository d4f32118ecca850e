/*
 * Level-named static entry points funnel into log. verbose, debug and info pass through only when
 * DEBUG_ENABLED is true, which it is not, so in practice only warn and error reach it. log accepts
 * DEBUG through ERROR and drops other levels such as VERBOSE. For accepted levels it looks up the
 * caller's file name without using that result, the message or the throwable.
 */
package jp.co.cylaro.interactive.commons;

import android.util.Log;

public class Logger {
    /**
     * Compile-time constant false, so the guarded calls below never run.
     */
    private static final boolean DEBUG_ENABLED = false;

    public static void verbose(String message) {
        if (DEBUG_ENABLED) {
            log(Log.VERBOSE, message, null);
        }
    }

    public static void verbose(String message, Throwable throwable) {
        if (DEBUG_ENABLED) {
            log(Log.VERBOSE, message, throwable);
        }
    }

    public static void debug(String message) {
        if (DEBUG_ENABLED) {
            log(Log.DEBUG, message, null);
        }
    }

    public static void debug(String message, Throwable throwable) {
        if (DEBUG_ENABLED) {
            log(Log.DEBUG, message, throwable);
        }
    }

    public static void info(String message) {
        if (DEBUG_ENABLED) {
            log(Log.INFO, message, null);
        }
    }

    public static void info(String message, Throwable throwable) {
        if (DEBUG_ENABLED) {
            log(Log.INFO, message, throwable);
        }
    }

    public static void warn(String message) {
        log(Log.WARN, message, null);
    }

    public static void warn(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void error(String message) {
        log(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int level, String message, Throwable throwable) {
        switch (level) {
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
                // Only the caller's file name is resolved; nothing is written out.
                getCallerFileName();
                break;
            default:
                return;
        }
    }

    private static String getCallerFileName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        // Takes the frame at fixed depth two of the current stack; which caller that is depends on
        // the frames the runtime places above it.
        StackTraceElement record = stElements[2];
        return record.getFileName();
    }
}
