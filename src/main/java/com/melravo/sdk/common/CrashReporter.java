/*
 * Reports handled exceptions through one shared instance. Every overload ends in the
 * three-argument report, which logs at error level under the key's name and then hands an "E"
 * event to the event tracker, which sends it off the caller's thread.
 */
package com.melravo.sdk.common;

import com.melravo.sdk.mediation.EventTracker;
import com.melravo.sdk.mediation.EventsSender;

/**
 * Reports handled exceptions: each one is logged and sent as an "E" event with its key (exk) and
 * message (exmsg).
 */
public class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void report(HandledExceptionKeys key, Throwable throwable) {
        // String.valueOf gives the throwable's toString as the event message, or the text "null"
        // for a null throwable.
        report(key, String.valueOf(throwable), throwable);
    }

    public void report(HandledExceptionKeys key, String message) {
        report(key, message, null);
    }

    public void report(HandledExceptionKeys key, String message, Throwable throwable) {
        Logger.error(key.name(), message, throwable);
        EventTracker.getInstance().send(new EventsSender.EventData("E", "exk", key.name(), "exmsg", message));
    }

    /**
     * reportException and record are other names for report with a throwable.
     */
    public void reportException(HandledExceptionKeys key, Throwable throwable) {
        report(key, throwable);
    }

    public void record(HandledExceptionKeys key, Throwable throwable) {
        report(key, throwable);
    }
}
