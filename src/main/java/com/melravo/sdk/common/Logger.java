package com.melravo.sdk.common;

import android.util.Log;

/**
 * The SDK's logger. Its many method names come down to a few levels: the verbose ones (trace,
 * debug, verbose, log, dump and the log* call markers) print only while the debug log is enabled;
 * info, warnings, errors and failed checks always print. Each line starts with the calling method.
 */
public class Logger {
    private static final String TAG = "Pam";
    private static volatile boolean debugLogEnabled = false;

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static void trace(Object... args) {
        verbose(args);
    }

    public static void traceCall(Object... args) {
        verbose(args);
    }

    public static void logMethodCall(Object... args) {
        verbose(args);
    }

    public static void logEvent(Object... args) {
        verbose(args);
    }

    public static void logLoad(Object... args) {
        verbose(args);
    }

    public static void log(Object... args) {
        verbose(args);
    }

    public static void logDebug(Object... args) {
        verbose(args);
    }

    public static void debug(Object... args) {
        verbose(args);
    }

    public static void dump(Object... args) {
        verbose(args);
    }

    public static void verbose(Object... args) {
        if (debugLogEnabled) {
            Log.d(TAG, format(args), throwableOf(args));
        }
    }

    public static void info(Object... args) {
        Log.i(TAG, format(args), throwableOf(args));
    }

    public static void warn(Object... args) {
        Log.w(TAG, format(args), throwableOf(args));
    }

    public static void warning(Object... args) {
        warn(args);
    }

    public static void logWarning(Object... args) {
        warn(args);
    }

    public static void error(Object... args) {
        Log.e(TAG, format(args), throwableOf(args));
    }

    public static void logError(Object... args) {
        error(args);
    }

    public static void check(boolean condition) {
        check(condition, "");
    }

    /**
     * A failed check is logged as an error; the caller goes on.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            error("check failed", message);
        }
    }

    public static void assertTrue(boolean condition) {
        check(condition, "");
    }

    public static void assertTrue(boolean condition, String message) {
        check(condition, message);
    }

    public static void assertMethodNotCalled() {
        error("method should not be called");
    }

    /**
     * The calling method, then the arguments joined by spaces; a trailing Throwable is left to
     * the log call.
     */
    private static String format(Object[] args) {
        StringBuilder line = new StringBuilder(caller());
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) {
                line.append(' ').append(arg);
            }
        }
        return line.toString();
    }

    private static Throwable throwableOf(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String caller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                String className = element.getClassName();
                return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + ":";
            }
        }
        return "";
    }
}
