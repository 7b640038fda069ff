/*
 * Pam keeps the SDK's process-wide state in static fields that other classes of the package read
 * when they need it. RewardServer.Request, for example, copies productId, deviceId, userId and
 * serverCallbackData into each reward callback. Consent and per-network test devices are read in
 * the same way by the provider helpers. init must run before any ad call: until then isLoaded
 * answers false and show only logs an error. A single forwarding listener passed to the
 * AdUnitsManager passes each event to every listener registered at that moment.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.melravo.sdk.common.Config;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.providers.adcolony.AdColonyFullScreenAdProvider;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.fyber.FyberFullScreenAdProvider;
import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point. init fetches the product's mediation instructions from the back end at
 * Config.serverUrl and starts the AdUnitsManager, whose events reach every listener added with
 * addAdsManagerListener. The other calls set what the ad requests and events carry.
 */
public class Pam {
    /**
     * The value returned by getPamSdkVersion and printed in the first line of testIntegration.
     */
    private static final int PAM_SDK_VERSION = 100;
    /**
     * The under-age flag is the only setting kept in SharedPreferences, so it survives a restart,
     * while the other static settings must be set again in each process.
     */
    private static final String PREFERENCES = "pam_settings";
    private static final String UNDER_AGE_OF_CONSENT = "under_age_of_consent";

    public static AdsStateDebugger adsStateDebugger;

    /**
     * These fields are package-private on purpose so that classes such as RewardServer can read
     * them. Each holds null until its setter or init has run.
     */
    static String productId;
    static String deviceId;
    static String gameId;
    static String gameVersion;
    static String customUserId;
    static String userId;
    static String serverCallbackData;
    /**
     * ConcurrentHashMap accepts no null key or value, so setCustomProperty with a null argument
     * throws NullPointerException.
     */
    static final Map<String, String> customProperties = new ConcurrentHashMap<>();

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so adding or removing a listener during
     * dispatch does not affect the loop in progress. Duplicates are kept, and a listener added
     * twice gets every event twice.
     */
    private static final List<AdsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, String[]> providerTestDevices = new ConcurrentHashMap<>();
    /**
     * Volatile so a consent set on any thread is seen by the provider helpers. It starts as
     * UNKNOWN.
     */
    private static volatile PrivacyConsent privacyConsent = PrivacyConsent.UNKNOWN;
    /**
     * Null before init and after destroyForTesting, and non-null exactly while the SDK is
     * initialized. It is written under the class lock, but isLoaded and show read it without that
     * lock.
     */
    private static AdUnitsManager adUnitsManager;

    /**
     * The user's consent to personalized ads, as the host passes it in a code.
     */
    public enum PrivacyConsent {
        UNKNOWN,
        NON_RESTRICTED,
        RESTRICTED;

        /**
         * 1 is NON_RESTRICTED, 2 RESTRICTED, any other code UNKNOWN.
         */
        public static PrivacyConsent fromCode(int code) {
            switch (code) {
                case 1:
                    return NON_RESTRICTED;
                case 2:
                    return RESTRICTED;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Starts the SDK once; a later call is ignored.
     */
    public static synchronized void init(Activity activity, String productId, String deviceId, PrivacyConsent consent) {
        // On a second call every argument is ignored, including a different productId or consent,
        // and the values from the first call stay in force.
        if (adUnitsManager != null) {
            Logger.warn("Pam is already initialized");
            return;
        }
        // These values are stored before the AdUnitsManager is built, so Pam's fields and the
        // instruction store hold the new product by the time initialize runs. setProductId also
        // drops any cached instructions.
        Pam.productId = productId;
        Pam.deviceId = deviceId;
        setPrivacyConsent(consent);
        InstructionsStore.get().setProductId(productId);
        adUnitsManager = new AdUnitsManager();
        // Each callback loops over the listener snapshot. An exception from one listener ends that
        // loop, so the listeners after it miss that event.
        adUnitsManager.initialize(activity, new AdsListener() {
            @Override
            public void onClicked(String placement, AdType adType, String info, String source) {
                for (AdsListener listener : listeners) listener.onClicked(placement, adType, info, source);
            }

            @Override
            public void onClosed(String placement, AdType adType, String info, String source, boolean rewardGranted) {
                for (AdsListener listener : listeners) listener.onClosed(placement, adType, info, source, rewardGranted);
            }

            @Override
            public void onFailedToShow(String placement, AdType adType, String info, String source, AdError error) {
                for (AdsListener listener : listeners) listener.onFailedToShow(placement, adType, info, source, error);
            }

            @Override
            public void onImpression(String placement, AdType adType, String info, String source) {
                for (AdsListener listener : listeners) listener.onImpression(placement, adType, info, source);
            }

            @Override
            public void onOpened(String placement, AdType adType, String info, String source) {
                for (AdsListener listener : listeners) listener.onOpened(placement, adType, info, source);
            }

            @Override
            public void onRewardedVideoCompleted(String placement, String info, String source) {
                for (AdsListener listener : listeners) listener.onRewardedVideoCompleted(placement, info, source);
            }

            @Override
            public void onStateChanged(String placement, AdType adType, AdState state, String source) {
                for (AdsListener listener : listeners) listener.onStateChanged(placement, adType, state, source);
            }
        });
    }

    /**
     * This can be called before init, and such a listener receives events once the manager starts
     * dispatching them. A listener added later gets only later events.
     */
    public static void addAdsManagerListener(AdsListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener, or does nothing if it was never added.
     */
    public static void removeAdsManagerListener(AdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isLoaded(AdType adType, String placementName) {
        return adUnitsManager != null && adUnitsManager.isPlacementAvailable(placementName, adType);
    }

    public static void showInterstitial(String placementName) {
        show(placementName, AdType.INTERSTITIAL);
    }

    public static void showRewardedVideo(String placementName) {
        show(placementName, AdType.REWARDED_VIDEO);
    }

    /**
     * Before init the request is only logged and dropped, and no listener is told of the failure.
     */
    private static void show(String placementName, AdType adType) {
        if (adUnitsManager == null) {
            Logger.error("Not initialized");
            return;
        }
        adUnitsManager.requestShow(placementName, adType);
    }

    public static int getPamSdkVersion() {
        return PAM_SDK_VERSION;
    }

    /**
     * This only stores the value, and each network reads it when it needs it. AdmobUtils reads it
     * on every request and the Fyber SdkInitializer on each call, but AdColonySdkHelper reads it
     * only at its one-time configuration, so a later change never reaches AdColony.
     */
    public static void setPrivacyConsent(PrivacyConsent consent) {
        privacyConsent = consent;
    }

    public static PrivacyConsent getPrivacyConsent() {
        return privacyConsent;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Logger.setDebugLogEnabled(enabled);
    }

    /**
     * All three values are replaced together, so passing null clears a value.
     */
    public static void setCustomAnalyticsValues(String gameId, String gameVersion, String customUserId) {
        Pam.gameId = gameId;
        Pam.gameVersion = gameVersion;
        Pam.customUserId = customUserId;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public static void setCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    /**
     * RewardServer.Request copies this value when it is built, so a change affects only later
     * reward callbacks.
     */
    public static void setUserId(String userId) {
        Pam.userId = userId;
    }

    public static void setServerCallbackData(String data) {
        serverCallbackData = data;
    }

    /**
     * provider is a network name such as "ADMOB" or "FAN", in any case.
     */
    public static void setProviderTestDevices(String provider, String[] deviceHashes) {
        // Upper-casing with Locale.ROOT avoids locale-specific case rules and makes "admob" and
        // "AdMob" both map to the key "ADMOB". That key matches AdNetworkType.name() as used in
        // getProviderTestDevices. A later call for the same provider replaces the earlier array.
        providerTestDevices.put(provider.toUpperCase(java.util.Locale.ROOT), deviceHashes);
    }

    public static String[] getProviderTestDevices(AdNetworkType network) {
        // The lookup uses the enum constant's exact name, so a provider string that matches no
        // constant is stored but never read. The stored array is returned as is.
        String[] hashes = providerTestDevices.get(network.name());
        // An empty array rather than null lets callers such as AdmobUtils pass the result straight
        // to Arrays.asList.
        return hashes == null ? new String[0] : hashes;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isUserUnderAgeOfConsent sees the new value immediately.
     */
    public static void setUserUnderAgeOfConsent(Context context, boolean isUnderAge) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(UNDER_AGE_OF_CONSENT, isUnderAge).apply();
    }

    public static boolean isUserUnderAgeOfConsent(Context context) {
        // This is false when the flag was never set.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(UNDER_AGE_OF_CONSENT, false);
    }

    /**
     * Logs, for each network, whether its SDK is present and its version.
     */
    public static void testIntegration(Activity activity) {
        // A LinkedHashMap keeps the order of insertion, so the log lists the networks in the order
        // shown.
        Map<String, Callable<String>> versions = new LinkedHashMap<>();
        versions.put("AdMob", AdmobInterstitialProvider::getSdkVersion);
        versions.put("Audience Network", FacebookRewardedVideoProvider::getSdkVersion);
        versions.put("Unity Ads", UnityFullScreenAdProvider::getSdkVersion);
        versions.put("Vungle", VungleFullScreenAdProvider::getSdkVersion);
        versions.put("ironSource", IronSourceRewardedVideoProvider::getSdkVersion);
        versions.put("HyprMX", HyprmxFullScreenAdProvider::getSdkVersion);
        versions.put("Ogury", OguryFullScreenAdProvider::getSdkVersion);
        versions.put("Fyber", FyberFullScreenAdProvider::getSdkVersion);
        versions.put("AdColony", AdColonyFullScreenAdProvider::getSdkVersion);
        Logger.info("Pam SDK " + PAM_SDK_VERSION + " integration test, back end: " + Config.serverUrl);
        for (Map.Entry<String, Callable<String>> entry : versions.entrySet()) {
            // Catching Throwable rather than Exception also covers Errors such as
            // NoClassDefFoundError, so one absent network is logged as missing and the check
            // continues with the next one.
            try {
                Logger.info(entry.getKey() + ": present, version " + entry.getValue().call());
            } catch (Throwable missing) {
                Logger.info(entry.getKey() + ": missing (" + missing + ")");
            }
        }
    }

    /**
     * Stops the running manager so that a test can init again.
     */
    static synchronized void destroyForTesting() {
        // Only the manager and the listeners are reset. Ids, consent, custom properties and test
        // devices keep their values for the next init.
        if (adUnitsManager != null) {
            adUnitsManager.destroyForTesting();
        }
        adUnitsManager = null;
        listeners.clear();
    }
}
