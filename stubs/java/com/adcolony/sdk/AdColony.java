// Stand-in for AdColony's SDK, written for this project with only the members the providers
// call.
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the SDK: configuration, the reward listener and interstitial requests.
 */
public final class AdColony {
    static final Handler HANDLER = new Handler(Looper.getMainLooper());
    static volatile AdColonyRewardListener rewardListener;
    private static volatile AdColonyAppOptions appOptions;
    private static volatile String appId;

    private AdColony() {
    }

    /** Configures the SDK for the app id; configuration always succeeds. */
    public static boolean configure(Context context, AdColonyAppOptions options, String appId) {
        AdColony.appOptions = options;
        AdColony.appId = appId;
        return true;
    }

    /** The options of the last configure call, or null before it. */
    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    /**
     * Requests an interstitial of the zone; false, with no callback, before configure. A zone whose
     * id contains "nofill" is not filled.
     */
    public static boolean requestInterstitial(final String zoneId,
            final AdColonyInterstitialListener listener) {
        if (appId == null || zoneId == null || listener == null) {
            return false;
        }
        HANDLER.post(() -> {
            if (zoneId.contains("nofill")) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            }
        });
        return true;
    }

    public static String getSDKVersion() {
        return "4.8.0";
    }
}
