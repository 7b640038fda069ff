/*
 * Adapts Ogury interstitial and opt-in video ads to the mediation provider interface, with the
 * configured ad type choosing which Ogury ad load creates and showAd shows. This object is the
 * Ogury listener: each callback tracks an event and posts the matching AdListener call to the main
 * thread, inside a try that reports throwables. The showRequested flag, cleared by load and set by
 * showAd, decides whether an Ogury error counts as a load or a show failure. Errors mapped to
 * TIMEOUT are sent as expiry instead.
 */
package com.melravo.sdk.providers.ogury;

import android.content.Context;

import com.ogury.core.OguryError;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;
import com.ogury.sdk.Ogury;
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
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;

/**
 * Ogury ad provider for interstitial and rewarded video ads.
 */
public class OguryFullScreenAdProvider implements AdProvider, OguryInterstitialAdListener, OguryOptinVideoAdListener,
        Proguard.KeepMethods {

    /**
     * Passed to every new Ogury ad instance. appId is used only for SDK initialization and
     * tracking.
     */
    private final String adUnitId;
    private final String appId;
    private final AdType adType;
    private AdListener listener;
    /**
     * Only the field matching adType is used. Each load replaces it with a fresh instance, and
     * showAd reads whichever instance the last load created.
     */
    private OguryInterstitialAd interstitialAd;
    private OguryOptinVideoAd rewardedAd;
    private final AdEventTracker eventTracker;
    // true once a show was requested, so errors are reported as show failures
    private boolean showRequested = false;
    private final AppMediationSettings settings;

    public OguryFullScreenAdProvider(ProviderConfig config) {
        Logger.verbose(config.context.getPackageName());
        adUnitId = config.adUnitId;
        appId = config.appId;
        adType = config.adType;
        settings = config.settings;
        eventTracker = new AdEventTracker(AdNetworkType.OGURY, adType, appId, adUnitId, getSdkVersion());
        // Initializes now only under the on-construction policy. load handles the on-first-load
        // policy.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode source) {
        if (source == settings.getAdNetworksInitializationPolicy()) {
            // Ogury is started with the application context, so any Context works here, including
            // the one load receives.
            OguryHelper.initialize(context.getApplicationContext(), appId);
        }
    }

    /**
     * load calls these factories on every call, so each load gets a new Ogury ad object. showAd
     * later checks isLoaded on that object.
     */
    public OguryInterstitialAd createInterstitialAdInstance(Context context) {
        return new OguryInterstitialAd(context, adUnitId);
    }

    public OguryOptinVideoAd createRewardedAdInstance(Context context) {
        return new OguryOptinVideoAd(context, adUnitId);
    }

    public AdType getAdType() {
        return adType;
    }

    public static String getSdkVersion() {
        return Ogury.getSdkVersion();
    }

    @Override
    public String getName() {
        return "Ogury";
    }

    @Override
    public String getBidderToken() {
        // No bidder token is supplied, and load does not use its token argument.
        return null;
    }

    @Override
    public void load(Context context, String token) {
        try {
            Logger.debug();
            // Clearing the flag here makes errors that arrive before the next showAd count as load
            // failures.
            showRequested = false;
            eventTracker.track("LC");
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            switch (adType) {
                case INTERSTITIAL:
                    interstitialAd = createInterstitialAdInstance(context);
                    // The listener is attached before load() so that Ogury's load callbacks reach
                    // this object.
                    interstitialAd.setListener(this);
                    interstitialAd.load();
                    break;
                case REWARDED_VIDEO:
                    rewardedAd = createRewardedAdInstance(context);
                    rewardedAd.setListener(this);
                    rewardedAd.load();
                    break;
                // Any other ad type only logs an error. No ad is requested and the listener gets
                // no callback.
                default:
                    Logger.error("AdType not handled");
                    break;
            }
        } catch (Throwable e) {
            Logger.error("error:", e);
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            // The tracked reason is the exception message, which may be null. This inner try keeps
            // a failure in tracking or posting from escaping load.
            try {
                eventTracker.track("OF", "re", e.getMessage());
                if (listener != null) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
                            } catch (Throwable e) {
                                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    });
                }
            } catch (Throwable e2) {
                Logger.error("error:", e2);
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e2);
            }
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.debug();
            // Set before any check, so an Ogury error during or after this show is reported as a
            // show failure.
            showRequested = true;
            eventTracker.track("SC");
            boolean isShown = false;
            // The default message survives only when adType is neither INTERSTITIAL nor
            // REWARDED_VIDEO. Each branch below overwrites it when the show cannot happen. For
            // example, a rewarded ad that has not finished loading gives "optinVideo is not
            // Loaded".
            String errorMessage = "not handled Ad type:" + adType.toString();
            if (adType == AdType.INTERSTITIAL) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        isShown = true;
                    } else {
                        errorMessage = "interstitial is not Loaded";
                    }
                } else {
                    errorMessage = "interstitial is null";
                }
            }
            if (adType == AdType.REWARDED_VIDEO) {
                if (rewardedAd != null) {
                    if (rewardedAd.isLoaded()) {
                        rewardedAd.show();
                        isShown = true;
                    } else {
                        errorMessage = "optinVideo is not Loaded";
                    }
                } else {
                    errorMessage = "optinVideo is null";
                }
            }
            // Any path that did not call show() ends as a show failure carrying the message chosen
            // above.
            if (!isShown) {
                notifyFailedToShow(errorMessage);
            }
        } catch (Throwable e) {
            Logger.error("error:", e);
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            notifyFailedToShow("error: " + e.getMessage());
        }
    }

    @Override
    public void destroy(){
    }

    public void onAdClicked() {
        try {
            Logger.debug();
            eventTracker.track("OIC");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    public void onAdClosed() {
        try {
            Logger.debug();
            eventTracker.track("OC");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * One display callback stands for both open and impression. Both events are tracked, and both
     * listener methods run in one runnable, so if onOpened throws, onImpression is skipped.
     */
    public void onAdDisplayed() {
        try {
            Logger.debug();
            eventTracker.track("OO");
            eventTracker.track("OI");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    public void onAdError(final OguryError error) {
        try {
            Logger.debug("failed with code: " + error.getErrorCode() + "message: " + error.getMessage());
            final AdError adError = OguryHelper.toAdError(error);
            // Errors that map to TIMEOUT go out as no-longer-available, tracked as OU, whether or
            // not a show was requested.
            if (adError == AdError.TIMEOUT) {
                // ad expired
                notifyAdExpired(error.getMessage());
                return;
            }
            // An error after showAd tracks OFS with "code:message" and calls onFailedToShow. The
            // same error before any show tracks OF and calls onFailedToLoad. track is final, so
            // the runnable uses the value chosen at this moment.
            final String track = showRequested ? "OFS" : "OF";
            eventTracker.track(track, "re", error.getErrorCode() + ":" + error.getMessage());
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (track) {
                                case "OFS":
                                    listener.onFailedToShow(adError);
                                    break;
                                case "OF":
                                    listener.onFailedToLoad(adError);
                                    break;
                            }
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    private void notifyAdExpired(String message) {
        try {
            Logger.debug(name() + " ad expired: " + message);
            eventTracker.track("OU", "re", "EXPIRED");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onNoLongerAvailable();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * The reason goes only into tracking, prefixed with the class name; the listener always gets
     * SHOW_FAILED. Unlike onAdError, this method does not read showRequested.
     */
    private void notifyFailedToShow(String reason) {
        try {
            Logger.debug();
            eventTracker.track("OFS", "re", "OguryFullScreenAdProvider: " + reason);
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    public void onAdLoaded() {
        try {
            Logger.debug();
            eventTracker.track("OL");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener receives this class's name, not the network name from
                            // getName.
                            listener.onLoaded(name());
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger.error("error:", e);
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    public void onAdRewarded(OguryReward oguryReward) {
        try {
            Logger.debug();
            Logger.check(adType == AdType.REWARDED_VIDEO);
            // The Ogury reward argument is not read. This one Reward object, built from two empty
            // strings, is both tracked and passed to the listener.
            final Reward completedReward = new Reward("", "");
            eventTracker.track("ORC", "rn", completedReward.getName(), "ra", completedReward.getAmount());
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(completedReward);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * Used as the name passed to listener onLoaded and in the expiry log line.
     */
    public String name() {
        return "OguryFullScreenAdProvider";
    }

}
