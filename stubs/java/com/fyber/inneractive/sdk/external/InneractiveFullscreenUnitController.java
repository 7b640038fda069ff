// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

/**
 * Shows a full-screen ad: impression, the reward for a rewarded spot, then dismissed.
 */
public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    public void show(Context context) {
        final InneractiveAdSpot shown = spot;
        if (shown == null) {
            return;
        }
        final boolean hasAd = shown.takeAd();
        shown.handler.post(() -> {
            if (eventsListener == null) {
                return;
            }
            if (!hasAd) {
                eventsListener.onAdEnteredErrorState(shown, new AdDisplayError("no ad ready to show"));
                return;
            }
            eventsListener.onAdImpression(shown);
            if (rewardedListener != null && shown.isRewarded()) {
                rewardedListener.onAdRewarded(shown);
            }
            eventsListener.onAdDismissed(shown);
        });
    }
}
