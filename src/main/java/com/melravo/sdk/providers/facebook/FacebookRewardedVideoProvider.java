/*
 * Wraps one Facebook Audience Network rewarded-video placement behind the mediation AdProvider
 * interface, with the same load, show and failure handling as the interstitial provider. Each load
 * resets impressionRecorded, destroys any previous RewardedVideoAd and builds a new one. That ad
 * gets an anonymous RewardedVideoAdListener whose callbacks track event codes and post AdListener
 * calls through MainThreadExecutor. The opened and impression notifications share one guard, so
 * whichever of the impression and completion callbacks arrives first sends them, and completion
 * also delivers a fixed empty reward. The static getSdkVersion supplies the version that both
 * Facebook providers pass to their trackers.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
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
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRewardedVideoProvider implements AdProvider, Proguard.KeepMethods {
    /**
     * Application context, used only by getBidderToken; load uses the context passed to it.
     */
    private final Context context;
    private final String placementId;
    private final AppMediationSettings settings;
    /**
     * Built once with the FAN network, rewarded-video type, app id, placement and getSdkVersion,
     * and used for every event code tracked here, including those from the anonymous ad listener.
     */
    private final AdEventTracker eventTracker;
    private AdListener listener;

    /**
     * Null until the first load; each later load destroys the current ad and then replaces it.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Makes sure the opened/impression notification is sent only once per load.
     */
    private AtomicBoolean impressionRecorded = new AtomicBoolean(false);

    public FacebookRewardedVideoProvider(ProviderConfig providerConfig) {
        this.context = providerConfig.context.getApplicationContext();
        this.placementId = providerConfig.adUnitId;
        this.settings = providerConfig.settings;
        this.eventTracker = new AdEventTracker(AdNetworkType.FAN, AdType.REWARDED_VIDEO,
                providerConfig.appId, placementId, FacebookRewardedVideoProvider.getSdkVersion());

        // Initializes here only when the policy is INIT_AD_NETWORKS_ON_CONSTRUCTION; load checks
        // INIT_AD_NETWORKS_ON_FIRST_LOAD, so for one policy value at most one call site
        // initializes.
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Shared with FacebookInterstitialProvider, whose tracker is built with this same value.
     */
    public static String getSdkVersion() {
        return FacebookSdkHelper.getVersion();
    }

    /**
     * Calls FacebookSdkHelper.initialize only when the expected policy equals the configured one;
     * otherwise does nothing.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode expectedInitializationPolicy) {
        if (expectedInitializationPolicy == settings.getAdNetworksInitializationPolicy()) {
            FacebookSdkHelper.initialize(context);
        }
    }

    /**
     * Tracks "OO" then "OI" and posts one runnable that calls onOpened before onImpression; if
     * onOpened throws, onImpression is skipped and the exception reported. It is reached only when
     * impressionRecorded.getAndSet(true) returns false.
     */
    private void notifyImpressionToEventAndListener() {
        eventTracker.track("OO");
        eventTracker.track("OI");
        if (listener != null) {
            MainThreadExecutor.post(new Runnable() {
                public void run() {
                    try {
                        listener.onOpened();
                        listener.onImpression();
                    } catch (Throwable e) {
                        CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                    }
                }
            });
        }
    }

    /**
     * Tracks "OFS" with the provider name and reason, e.g. "FacebookRewardedVideoProvider: ad
     * expired", then posts onFailedToShow(SHOW_FAILED), checking the listener for null when the
     * runnable runs.
     */
    private void sendFailToShowEvent(final String reason) {
        String eventData = name() + ": " + reason;
        eventTracker.track("OFS", "re", eventData);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable e) {
                    CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                }
            }
        });
    }

    /**
     * load obtains each new ad through this method, so a subclass that overrides it controls which
     * RewardedVideoAd instance load configures.
     */
    public RewardedVideoAd createRewardedAdInstance(Context context, String placementId) {
        return new RewardedVideoAd(context, placementId);
    }

    /**
     * Leaves the field set after destroying it; errors go to CrashReporter under
     * FAILED_DESTROYING_ADD instead of propagating.
     */
    @Override
    public void destroy() {
        try {
            if (rewardedVideoAd != null) {
                Logger.logDebug("Destroying: " + rewardedVideoAd.getClass().getSimpleName());
                rewardedVideoAd.destroy();
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_DESTROYING_ADD, e);
        }
    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    /**
     * Uses the stored application context, not any context later given to load.
     */
    @Override
    public String getBidderToken() {
        return BidderTokenProvider.getBidderToken(context);
    }

    @Override
    public void load(Context context, String token) {
        try {
            Logger.logMethodCall();
            // Tracked before initialization and the other steps that can throw, so a failed
            // attempt still records "LC".
            eventTracker.track("LC");
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Privacy options are reapplied before every load: RESTRICTED consent passes "LDU"
            // with two zero arguments, while any other consent passes an empty array.
            if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"},0,0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
            // Reset before the new ad is built, so the first impression or completion callback of
            // this load passes the guard even if the previous ad had already set it.
            impressionRecorded.set(false);
            // The previous ad and its listener are released before the new one replaces it.
            if (rewardedVideoAd != null) rewardedVideoAd.destroy();
            rewardedVideoAd = createRewardedAdInstance(context, placementId);
            // A fresh anonymous listener is built per load; as an inner class it reads the
            // provider's current listener and tracker fields when each callback runs.
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder rewardedVideoAdLoadConfigBuilder = rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(new RewardedVideoAdListener() {
                        // Tracks "OIC" and posts onClicked; a listener throw is reported inside
                        // the runnable.
                        @Override
                        public void onAdClicked(Ad ad) {
                            try {
                                Logger.logMethodCall();
                                eventTracker.track("OIC");
                                if (listener != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        public void run() {
                                            try {
                                                listener.onClicked();
                                            } catch (Throwable e) {
                                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // Passes name() so the listener learns which provider finished loading.
                        @Override
                        public void onAdLoaded(Ad ad) {
                            try {
                                Logger.logMethodCall();
                                eventTracker.track("OL");
                                if (listener != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onLoaded(name());
                                            } catch (Throwable e) {
                                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                Logger.logError("error:", e);
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // The listener gets the code mapped by FacebookSdkHelper.toAdError, while
                        // the tracked reason keeps "code:message", e.g. code 1001 with message "No
                        // fill" gives "1001:No fill".
                        @Override
                        public void onError(Ad ad, com.facebook.ads.AdError error) {
                            try {
                                Logger.logWarning("failed with code: " + error.getErrorMessage());
                                final AdError adError = FacebookSdkHelper.toAdError(error.getErrorCode());
                                eventTracker.track("OF", "re", error.getErrorCode() + ":" + error.getErrorMessage());
                                if (listener != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        public void run() {
                                            try {
                                                listener.onFailedToLoad(adError);
                                            } catch (Throwable e) {
                                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // getAndSet(true) returns the previous value: right after load it is
                        // false, so the first call sends the opened and impression notifications;
                        // later calls in the same load see true and send nothing.
                        @Override
                        public void onLoggingImpression(Ad ad) {
                            try {
                                Logger.logMethodCall();
                                if (!impressionRecorded.getAndSet(true)) {
                                    notifyImpressionToEventAndListener();
                                }
                            } catch (Throwable e) {
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // Closing maps to the "OC" event and the onClosed callback.
                        @Override
                        public void onRewardedVideoClosed() {
                            try {
                                Logger.logMethodCall();
                                eventTracker.track("OC");
                                if (listener != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        public void run() {
                                            try {
                                                listener.onClosed();
                                            } catch (Throwable e) {
                                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }

                        // Trace: with no earlier impression callback, getAndSet returns false, so
                        // opened and impression are posted before the reward; if
                        // onLoggingImpression already ran, only the reward part below runs.
                        @Override
                        public void onRewardedVideoCompleted() {
                            try {
                                Logger.logMethodCall();
                                if (!impressionRecorded.getAndSet(true)) {
                                    notifyImpressionToEventAndListener();
                                }
                                // The callback carries no reward data, so the fixed
                                // Reward.EMPTY_REWARD is tracked, with its name under "rn" and its
                                // amount under "ra", and is also passed to the listener.
                                eventTracker.track("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
                                if (listener != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        public void run() {
                                            try {
                                                listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
                                            } catch (Throwable e) {
                                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                Logger.logError("error: ", e);
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    });
            // A null token leaves out withBid, so the ad loads without a bid token; a non-null
            // token is attached to the load config.
            if (token != null) {
                rewardedVideoAdLoadConfigBuilder.withBid(token);
            }
            rewardedVideoAd.loadAd(rewardedVideoAdLoadConfigBuilder.build());
        } catch (Throwable e) {
            // Any throw above lands here. It is reported under FAILED_LOADING_ADD, "OF" is tracked
            // with INTERNAL_ERROR, and a set listener is posted onFailedToLoad(UNKNOWN).
            Logger.logError("error:", e);
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            // The nested try stops a failure while tracking or posting from escaping load,
            // reporting it as UNEXPECTED_EXCEPTION.
            try {
                eventTracker.track("OF", "re", AdError.INTERNAL_ERROR.name());
                if (listener != null) {
                    MainThreadExecutor.post(new Runnable() {
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
                            } catch (Throwable e) {
                                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    });
                }
            } catch (Throwable e2) {
                Logger.logError("error:", e);
                CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e2);
            }
        }
    }

    /**
     * Class-specific label used in fail-to-show event data and onLoaded; getName returns the
     * network label instead.
     */
    public String name() {
        return "FacebookRewardedVideoProvider";
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        Logger.logMethodCall();
        try {
            eventTracker.track("SC");
            // A loaded, valid ad is shown; an invalidated one fails with "ad expired"; an unloaded
            // one fails with "not loaded". Before any load the field is null, so this throws
            // NullPointerException and the catch fails the show with "exception".
            if (rewardedVideoAd.isAdLoaded()) {
                if (!rewardedVideoAd.isAdInvalidated()) {
                    rewardedVideoAd.show();
                } else {
                    sendFailToShowEvent("ad expired");
                }
            } else {
                sendFailToShowEvent("not loaded");
            }
        } catch (Throwable e) {
            // Reported under FAILED_SHOWING_ADD, and then the show is failed through the same
            // tracked event and listener callback as the other two failure reasons.
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            sendFailToShowEvent("exception");
        }
    }

    @Override
    public String getName() {
        return "Facebook";
    }
}
