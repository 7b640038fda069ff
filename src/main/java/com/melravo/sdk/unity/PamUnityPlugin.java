/*
 * Bridges a Unity caller to the Pam mediation SDK through static methods. init registers one
 * AdsListener adapter with Pam. The adapter turns AdType, AdState and AdError values into their
 * name() strings and forwards each event to the shared static PamUnityPluginListener. The show
 * calls post Pam calls to the main thread, while the readiness checks query Pam on the caller's
 * thread. The remaining setters hand values straight to Pam, with int consent codes mapped through
 * PrivacyConsent.fromCode.
 */
package com.melravo.sdk.unity;

import android.app.Activity;
import android.content.Context;

import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdState;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;

public class PamUnityPlugin implements Proguard.Keep {

    /**
     * Written only by init and read by the adapter when each event fires. It is null until the
     * first init, and every adapter callback checks for null, so such events are dropped.
     */
    private static PamUnityPluginListener unityPluginListener;
    /**
     * The adapter that the last init registered with Pam.
     */
    private static AdsListener unityAdapter;

    public static int getPamSdkVersion() {
        Logger.logMethodCall();
        return Pam.getPamSdkVersion();
    }

    /**
     * Each call replaces the adapter registered with Pam and the shared listener, so calling init
     * twice still forwards each event once.
     */
    public static void init(Activity activity, final String productId, final String deviceId, final int consentStatus, PamUnityPluginListener listener) {

        // The int from Unity becomes a PrivacyConsent here; its name() is used only for the log
        // line below.
        final Pam.PrivacyConsent consent = Pam.PrivacyConsent.fromCode(consentStatus);
        Logger.logMethodCall(productId + "," + deviceId + "," + consent.name());
        // The adapter reads the static field at event time rather than capturing listener, so a
        // later init call redirects its events.
        Pam.removeAdsManagerListener(unityAdapter);
        Pam.addAdsManagerListener(unityAdapter = new AdsListener() {
            @Override
            public void onImpression(String placement, AdType adType, String info, String source) {
                if (unityPluginListener != null)
                    unityPluginListener.onImpression(placement, adType.name(), info, source);
            }

            @Override
            public void onClosed(String placement, AdType adType, String info, String source, boolean rewardGranted) {
                // rewardGranted reaches the listener as its finishedWatching argument.
                if (unityPluginListener != null)
                    unityPluginListener.onClosed(placement, adType.name(), info, source, rewardGranted);

            }

            @Override
            public void onClicked(String placement, AdType adType, String info, String source) {
                if (unityPluginListener != null)
                    unityPluginListener.onClicked(placement, adType.name(), info, source);
            }

            @Override
            public void onFailedToShow(String placement, AdType adType, String info, String source, AdError error) {
                if (unityPluginListener != null)
                    unityPluginListener.onFailedToShow(placement, adType.name(), info, source, error.name());
            }

            @Override
            public void onOpened(String placement, AdType adType, String info, String source) {
                if (unityPluginListener != null)
                    unityPluginListener.onOpened(placement, adType.name(), info, source);
            }

            @Override
            public void onRewardedVideoCompleted(String placement, String info, String source) {
                if (unityPluginListener != null)
                    unityPluginListener.onRewardedVideoCompleted(placement, info, source);
            }

            @Override
            public void onStateChanged(String placement, AdType adType, AdState state, String source) {
                // Pam's onStateChanged is delivered to the listener as onStatusChange, with the
                // AdState passed as its name string.
                if (unityPluginListener != null)
                    unityPluginListener.onStatusChange(placement, adType.name(), state.name(), source);
            }
        });
        // The listener is set after the new adapter is registered but before Pam.init, so
        // callbacks fired during init reach the new listener. An event landing between the two
        // steps still goes to the previous listener.
        unityPluginListener = listener;
        Pam.init(activity, productId, deviceId, consent);
    }

    public static boolean isInterstitialReady(String adTag) {
        Logger.logMethodCall(adTag);
        // adTag is the same value that later comes back as the placement in listener callbacks.
        return Pam.isLoaded(AdType.INTERSTITIAL, adTag);
    }

    public static boolean isRewardedVideoReady(String adTag) {
        Logger.logMethodCall(adTag);
        return Pam.isLoaded(AdType.REWARDED_VIDEO, adTag);
    }

    private static void logIntersitialNotInitialized(String adTag) {
        Logger.warn(String.format("Interstitial with slotId: %s  was not initialized. call initInterstitial(%s) first.", adTag, adTag));
    }

    public static void setCustomAnalyticsValues(String gameId, String gameVersion, String customUserId) {
        Pam.setCustomAnalyticsValues(gameId, gameVersion, customUserId);
    }

    public static void setCustomProperty(String key, String value) {
        Pam.setCustomProperty(key, value);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Pam.setDebugLogEnabled(enabled);
    }

    public static void setPrivacyConsent(int consentStatus) {
        // Uses the same int-to-PrivacyConsent mapping as init.
        Pam.setPrivacyConsent(Pam.PrivacyConsent.fromCode(consentStatus));
    }

    public static void setProviderTestDevice(String provider, String deviceHash) {
        // The single hash is wrapped in a one-element array, so each call passes exactly one test
        // device for the provider.
        Pam.setProviderTestDevices(provider, new String[]{deviceHash});
    }

    public static void setServerCallbackData(String data) {
        Logger.logMethodCall();
        Pam.setServerCallbackData(data);
    }

    public static void setUserId(String gameUserId) {
        Pam.setUserId(gameUserId);
    }

    public static void setUserUnderAgeOfConsent(Context context, boolean isUnderAge) {
        Pam.setUserUnderAgeOfConsent(context, isUnderAge);
    }

    public static void showInterstitial(final String adTag) {
        Logger.logMethodCall(adTag);
        // Posting to the main thread lets this method return before the ad shows. The outcome
        // arrives only through the listener callbacks, such as onOpened or onFailedToShow.
        MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Pam.showInterstitial(adTag);
            }
        });
    }

    public static void showRewardedVideo(final String adTag) {
        Logger.logMethodCall(adTag);
        // Works like showInterstitial, and completion is reported through onRewardedVideoCompleted
        // and onClosed.
        MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Pam.showRewardedVideo(adTag);
            }
        });
    }

    public static void testIntegration(Activity activity) {
        Pam.testIntegration(activity);
    }
}
