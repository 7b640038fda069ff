package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Vungle's SDK, written for this project with only the members the providers call.
 */
public final class Vungle {

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static volatile boolean initialized;
    private static volatile Consent consentStatus;
    private static volatile String consentMessageVersion;
    private static volatile Consent ccpaStatus;
    /** Placements with a loaded ad that has not been played yet. */
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    private Vungle() {
    }

    /**
     * Ignores the app id, context and settings and always reports success on the main looper in
     * this stub, whereas the real Vungle SDK can call onError when initialisation fails.
     */
    public static void init(String appId, Context context, final InitCallback callback, VungleSettings settings) {
        post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static Consent getConsentStatus() {
        return consentStatus;
    }

    public static String getConsentMessageVersion() {
        return consentMessageVersion;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static Consent getCCPAStatus() {
        return ccpaStatus;
    }

    /** A placement id containing "nofill" gets NO_SERVE; any other is loaded. */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(() -> {
            if (placementId.contains("nofill")) {
                callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
            } else {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /** Plays a loaded ad once: start, viewed, rewarded, then the end callbacks. */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        // Calls onAdRewarded for every played placement, rewarded or not, whereas the real SDK
        // rewards only rewarded placements.
        post(() -> {
            if (!loaded.remove(placementId)) {
                callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
