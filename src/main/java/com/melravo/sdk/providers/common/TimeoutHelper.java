/*
 * Runs a task once after a fixed delay unless it is cancelled first, and lets the caller learn
 * from cancel whether it came too late. schedule posts a delayed runnable through
 * MainThreadExecutor.postDelayed, passing timeoutMillis as the delay. That runnable and cancel
 * share the cancelled, timedOut and scheduled flags. cancel only sets flags, so the posted
 * runnable still fires later and then does nothing.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;

public class TimeoutHelper {

    public enum CancelResult {
        ALREADY_TIMED_OUT,
        CANCELLED
    }

    private boolean cancelled = false;
    private boolean timedOut = false;
    private boolean scheduled = false;
    protected final long timeoutMillis;

    public TimeoutHelper(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean getTimedOut() {
        return timedOut;
    }

    public void schedule(final Runnable task) {
        // The condition and message passed here require that schedule has not already been called
        // and not yet reset by the task or by cancel.
        Logger.check(!scheduled, "one time usage only, called more than once");
        this.timedOut = false;
        MainThreadExecutor.postDelayed(timeoutMillis, new Runnable() {
            public void run() {
                if (!cancelled) {
                    // timedOut is set before the task runs, so a cancel made after this point
                    // reports ALREADY_TIMED_OUT even if the task threw.
                    timedOut = true;
                    try {
                        task.run();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    } finally {
                        scheduled = false;
                    }
                }
            }
        });
        this.scheduled = true;
    }

    public CancelResult cancel() {
        cancelled = true;
        scheduled = false;
        return (getTimedOut() ? CancelResult.ALREADY_TIMED_OUT : CancelResult.CANCELLED);
    }
}
