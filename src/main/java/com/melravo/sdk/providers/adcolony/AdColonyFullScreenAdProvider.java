/*
 * Adapts the AdColony SDK to the mediation AdProvider contract for full-screen ads. The
 * constructor copies the config, builds an event tracker and may initialize the SDK; otherwise
 * load may initialize it. load then requests an interstitial with a per-call callback object that
 * tracks SDK events and relays them to the registered AdListener on the main thread. A filled
 * request stores the ad in interstitialAd, which showAd and destroy use later, so load must
 * succeed before showAd can show anything. Exceptions in callbacks and listener calls go to the
 * crash reporter instead of propagating.
 */
package com.melravo.sdk.providers.adcolony;

import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyZone;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.MediationUtils;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link AdProvider} interface to show AdColony ads.
 */
public class AdColonyFullScreenAdProvider implements AdProvider, Proguard.KeepMethods {

    /**
     * Class-name string put in front of failure details in tracked events; it differs from the
     * shorter value getName returns.
     */
    private static String name() {
        return "AdColonyFullScreenAdProvider";
    }

    /**
     * Returns the version of the Adcolony SDK.
     */
    public static String getSdkVersion() {
        // Also handed to the event tracker in the constructor.
        return AdColony.getSDKVersion();
    }

    private final AdType adType;
    private final String appId;
    private final String zoneId;
    private final List<String> networkSegments;
    private final AppMediationSettings settings;
    private final AdEventTracker eventLogger;

    /**
     * Set through setListener and may be null; events are still tracked then, but no listener call
     * is posted.
     */
    private AdListener listener;
    /**
     * Assigned only when a load request fills with a non-null ad. showAd needs it and destroy
     * releases it.
     */
    private AdColonyInterstitial interstitialAd;


    public AdColonyFullScreenAdProvider(ProviderConfig config) {
        adType = config.adType;
        appId = config.appId;
        zoneId = config.adUnitId;
        settings = config.settings;

        List<String> networkSegments = config.getNetworkSegments();
        // A null segment list from config becomes an empty list, so the SDK helper never receives
        // null.
        this.networkSegments = (networkSegments == null) ? new ArrayList<String>() : networkSegments;

        eventLogger = new AdEventTracker(AdNetworkType.ADCOLONY,
                config.adType,
                config.appId,
                config.adUnitId,
                getSdkVersion());

        // The SDK is initialized either here or at load, depending on the policy. Under any other
        // policy this class never initializes the SDK itself.
        if (settings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION) {
            AdColonySdkHelper.initialize(config.context,
                    appId,
                    config.settings.isInTestMode(),
                    this.networkSegments);
        }
    }

    @Override
    public void destroy() {
        // Does nothing if no ad was ever filled.
        if (interstitialAd != null) interstitialAd.destroy();
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public String getBidderToken() {
        // This provider supplies no bidder token, so callers get null.
        return null;
    }

    @Override
    public String getName() {
        return "AdColony";
    }

    @Override
    public void load(Context context, String token) {

        try {

            Logger.trace();

            eventLogger.track("LC");

            // Under this policy the helper's initialize runs on every load call, not only the
            // first.
            if (settings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD) {
                AdColonySdkHelper.initialize(context,
                        appId,
                        settings.isInTestMode(),
                        networkSegments);
            }

            // Each load gets a fresh callback object, but all of them share this provider's
            // listener and interstitialAd fields.
            AdColonyAdListener adListener = new AdColonyAdListener() {

                @Override
                void handleLoadError(String details) {
                    // The details reach only the tracked event; the listener is told
                    // INTERNAL_ERROR whatever the cause.
                    notifyFailedToLoad(details);
                }

                @Override
                void handleReward(AdColonyReward adColonyReward) {
                    try {
                        Logger.trace();
                        // Rewards are expected only for the REWARDED_VIDEO ad type.
                        Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
                        // A reward with success false is logged and dropped: nothing is tracked
                        // and the listener gets no reward.
                        if (!adColonyReward.success()) {
                            Logger.warning(getName() + ": on reward called with success == false. Returning.");
                            return;
                        }
                        eventLogger.track("ORC", "rn", adColonyReward.getRewardName(), "ra", adColonyReward.getRewardAmount());
                        if (listener != null) MainThreadExecutor.execute(() -> notifyRewarded(adColonyReward));

                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                @Override
                public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                    try {
                        Logger.trace();

                        // A null ad counts as a load failure, so interstitialAd keeps whatever
                        // value it held before.
                        if (adColonyInterstitial == null) {
                            notifyFailedToLoad("Loaded ad is null");
                            return;
                        }

                        eventLogger.track("OL");
                        if (listener != null) MainThreadExecutor.execute(() -> notifyLoaded());
                        interstitialAd = adColonyInterstitial;
                    } catch (Throwable e) {
                        Logger.error("error:", e);
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    try {
                        Logger.trace();
                        // Tracked like the other load failures, but the listener is told NO_FILL
                        // once.
                        eventLogger.track("OF", "re", name() + "RequestNotFilled in zone :" + zone.getZoneID());
                        if (listener != null) MainThreadExecutor.execute(() -> notifyNoFill());
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                @Override
                public void onOpened(AdColonyInterstitial adColonyInterstitial) {
                    try {
                        Logger.trace();
                        // One open tracks two events, and notifyOpened likewise reports both an
                        // open and an impression, so each open also counts as an impression.
                        eventLogger.track("OO");
                        eventLogger.track("OI");
                        if (listener != null) MainThreadExecutor.execute(() -> notifyOpened());
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                @Override
                public void onClosed(AdColonyInterstitial adColonyInterstitial) {
                    try {
                        Logger.trace();
                        eventLogger.track("OC");
                        if (listener != null) {
                            MainThreadExecutor.execute(() -> notifyClosed());
                        }
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                @Override
                public void onClicked(AdColonyInterstitial adColonyInterstitial) {
                    try {
                        Logger.trace();
                        eventLogger.track("OIC");
                        if (listener != null) MainThreadExecutor.execute(() -> notifyClicked());
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                // Expiry is not passed to the listener here; showAd checks isExpired instead and
                // reports a show failure.
                @Override
                public void onExpiring(AdColonyInterstitial adColonyInterstitial) {
                }

                @Override
                public void onIAPEvent(AdColonyInterstitial adColonyInterstitial, String productId, int engagementType) {
                }

                @Override
                public void onLeftApplication(AdColonyInterstitial adColonyInterstitial) {
                }

                private void notifyRewarded(AdColonyReward adColonyReward) {
                    try {
                        // The amount is turned into a string for Reward; for example, 5 becomes
                        // "5".
                        listener.onRewardedVideoCompleted(new Reward(adColonyReward.getRewardName(),
                                String.valueOf(adColonyReward.getRewardAmount())));
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                private void notifyLoaded() {
                    try {
                        // Listeners receive the class-name string from name(), not the value of
                        // getName.
                        listener.onLoaded(name());
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                private void notifyNoFill() {
                    try {
                        listener.onFailedToLoad(AdError.NO_FILL);
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                private void notifyOpened() {
                    try {
                        listener.onOpened();
                        listener.onImpression();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                private void notifyClosed() {
                    try {
                        listener.onClosed();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }

                private void notifyClicked() {
                    try {
                        listener.onClicked();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }
            };

            // Hands the zone, the callback and the mediation token to the helper. Results come
            // back through the callback object built above.
            AdColonySdkHelper.requestInterstitial(zoneId, adListener, token);

        } catch (Throwable e) {
            // An exception while starting the load is reported and then turned into a
            // failed-to-load, with the exception message after "EXCEPTION:" in the tracked
            // details.
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
            notifyFailedToLoad("EXCEPTION:" + e.getMessage());
        }
    }

    private void notifyFailedToLoad(String details) {
        try {
            // The details are appended to the class name with no separator. For example, "Loaded
            // ad is null" becomes "AdColonyFullScreenAdProviderLoaded ad is null".
            eventLogger.track("OF", "re", name() + details);
            // The event is tracked even without a listener. The listener is checked here and read
            // again when the main-thread task runs, and a failure there is reported rather than
            // thrown.
            if (listener != null) {
                MainThreadExecutor.execute(() -> reportFailedToLoad());
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    private void notifyFailedToShow(String details) {
        try {
            Logger.trace();
            // Same joining as for load failures: "ad expired" is tracked as
            // "AdColonyFullScreenAdProviderad expired".
            eventLogger.track("OFS", "re", name() + details);
            if (listener != null) {
                MainThreadExecutor.execute(() -> reportFailedToShow());
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    private void reportFailedToLoad() {
        try {
            // Every failure routed through notifyFailedToLoad maps to INTERNAL_ERROR; only
            // onRequestNotFilled yields NO_FILL.
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    private void reportFailedToShow() {
        try {
            // Every show failure maps to SHOW_FAILED, and the reason survives only in the tracked
            // event.
            listener.onFailedToShow(AdError.SHOW_FAILED);
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // Can be set before or after load, because callbacks read the field when they fire and so
        // reach the latest listener.
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.trace();

            // Tracked on every call, before any readiness check.
            eventLogger.track("SC");

            // Checks run in order. No ad gives "not ready", an expired ad gives "ad expired", no
            // network gives "is offline", and a false result from show gives "show returned
            // error".
            if (interstitialAd != null) {
                if (interstitialAd.isExpired()) {
                    notifyFailedToShow("ad expired");
                } else {
                    if (!MediationUtils.isOnline(context)) {
                        notifyFailedToShow("is offline");
                    } else {
                        if (!interstitialAd.show()) notifyFailedToShow("show returned error");
                    }
                }
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable e) {
            Logger.error("error:", e);
            // Show exceptions use the FAILED_SHOWING_ADD key, unlike the other handlers here, and
            // the tracked detail carries no exception message.
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            notifyFailedToShow("EXCEPTION: ");
        }
    }

}
