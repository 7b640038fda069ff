package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.TimeoutHelper;

/**
 * Fails a show that gets no callback from IronSource within the timeout: tracks OFS and tells the
 * listener SHOW_FAILED. Any show callback cancels it first (see the rewarded provider).
 * A provider keeps one handler for all its shows, while a TimeoutHelper schedules only once, so
 * each start uses a fresh helper and cancel() and getTimedOut() answer for the latest show.
 */
class ShowTimeoutHandler extends TimeoutHelper {

    private TimeoutHelper current;

    ShowTimeoutHandler(long timeoutMillis) {
        super(timeoutMillis);
    }

    void start(final AdListener listener, final AdEventTracker eventTracker) {
        current = new TimeoutHelper(timeoutMillis);
        // The task runs on the main thread, so the listener is called directly.
        current.schedule(new Runnable() {
            @Override
            public void run() {
                eventTracker.track("OFS", "re", "SHOW_TIMEOUT after " + timeoutMillis + "ms");
                if (listener != null) {
                    listener.onFailedToShow(AdError.SHOW_FAILED);
                }
            }
        });
    }

    @Override
    public boolean getTimedOut() {
        return current != null && current.getTimedOut();
    }

    @Override
    public CancelResult cancel() {
        return current != null ? current.cancel() : CancelResult.CANCELLED;
    }
}
