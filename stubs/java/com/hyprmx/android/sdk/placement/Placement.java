package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.core.HyprMXErrors;

import java.util.Locale;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public class Placement {
    private final String name;
    private volatile RewardedPlacementListener listener;
    private volatile boolean adAvailable;

    public Placement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Placement setPlacementListener(RewardedPlacementListener listener) {
        this.listener = listener;
        return this;
    }

    /** A placement name containing "nofill" has no ad; any other gets one. */
    public void loadAd() {
        post(() -> {
            adAvailable = !name.contains("nofill");
            if (adAvailable) {
                listener.onAdAvailable(this);
            } else {
                listener.onAdNotAvailable(this);
            }
        });
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    /**
     * Shows the loaded ad once; only a placement whose name says "rewarded" (the placement type is
     * set per placement at HyprMX) pays a reward.
     */
    public void showAd() {
        post(() -> {
            if (!adAvailable) {
                listener.onAdDisplayError(this, HyprMXErrors.DISPLAY_ERROR);
                return;
            }
            adAvailable = false;
            listener.onAdStarted(this);
            if (name.toLowerCase(Locale.ROOT).contains("rewarded")) {
                listener.onAdRewarded(this, "coins", 10);
            }
            listener.onAdClosed(this, true);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
