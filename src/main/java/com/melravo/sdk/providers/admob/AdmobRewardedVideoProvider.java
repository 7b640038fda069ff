/*
 * Loads and shows one rewarded ad at a time through the Google Mobile Ads SDK, for either the
 * ADMOB or the GAM network type, and reports each step to an AdEventTracker and to an optional
 * AdListener. load passes this object as the load callback, so onAdLoaded stores the ad in
 * rewardedAd and onAdFailedToLoad maps the error. showAd attaches a full-screen callback for open,
 * impression, close and show failure, and passes onRewardEarned as a separate reward callback; it
 * then clears the field, so each show needs a fresh load. Listener calls go through
 * MainThreadExecutor and are wrapped so a throwing listener is reported to CrashReporter.
 */
package com.melravo.sdk.providers.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.config.ProviderConfig;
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
 * The instance is its own load callback, so it holds at most one loaded ad; a later load result
 * overwrites an unshown one.
 */
public class AdmobRewardedVideoProvider extends RewardedAdLoadCallback implements AdProvider, Proguard.KeepMethods {

    private final AdNetworkType networkType;
    private final String adUnitId;
    private final AppMediationSettings settings;
    private final AdEventTracker tracker;
    /**
     * Null means showAd takes the not-loaded path; set by onAdLoaded and cleared right after show.
     */
    private RewardedAd rewardedAd;
    /**
     * May stay null; dispatch sites check it first, except sendFailToShowEvent, whose
     * notifyFailedToShow checks it inside.
     */
    private AdListener listener;

    public AdmobRewardedVideoProvider(ProviderConfig providerConfig) {
        this.networkType = providerConfig.networkType;
        this.adUnitId = providerConfig.adUnitId;
        this.settings = providerConfig.settings;
        // The SDK version string is read once here and kept by the tracker for every event.
        this.tracker = new AdEventTracker(networkType, AdType.REWARDED_VIDEO, providerConfig.appId, adUnitId, getSdkVersion());

        // Initializes the SDK here only when the configured policy is
        // INIT_AD_NETWORKS_ON_CONSTRUCTION.
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Queued after load throws; listener is read when this runs, so a listener that has become
     * null causes a NullPointerException that the catch reports.
     */
    private void notifyInternalErrorOnLoad() {
        try {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Builds a new Reward on each call from EMPTY_REWARD's name and amount; the network's
     * RewardItem plays no part in it.
     */
    private void notifyRewardCompleted() {
        try {
            listener.onRewardedVideoCompleted(new Reward(Reward.EMPTY_REWARD.getName(), Reward.EMPTY_REWARD.getAmount()));
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    private void notifyLoaded() {
        try {
            // name() is null for a network type other than ADMOB or GAM, and that null is what the
            // listener gets.
            listener.onLoaded(name());
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    private void notifyFailedToShow() {
        try {
            // Checked here because sendFailToShowEvent queues this without a prior null check.
            if (listener != null) {
                listener.onFailedToShow(AdError.SHOW_FAILED);
            }
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    public static String getSdkVersion() {
        return AdmobUtils.getVersion();
    }

    /**
     * Initialization runs only when the calling moment equals the configured policy; under
     * INIT_AD_NETWORKS_ON_FIRST_LOAD that is every load call, always with the application context.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode policy) {
        if (policy == settings.getAdNetworksInitializationPolicy()) {
            AdmobUtils.initialize(context.getApplicationContext());
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Example: ADMOB gives AdmobRewardedVideoProvider; a type not listed falls to null.
     */
    private String name() {
        switch (networkType) {
            case ADMOB:
                return "AdmobRewardedVideoProvider";
            case GAM:
                return "GoogleAdManagerRewardedVideoProvider";
            default:
                return null;
        }
    }

    private void sendFailToShowEvent(String error) {
        // Example: for GAM the tracked text is "GoogleAdManagerRewardedVideoProvider: not loaded";
        // when name() is null, concatenation writes "null: not loaded".
        tracker.track("OFS", "re", name() + ": " + error);
        MainThreadExecutor.execute(this::notifyFailedToShow);
    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    @Override
    public String getName() {
        // Any type other than ADMOB yields "GAM".
        return networkType == AdNetworkType.ADMOB ? "Admob" : "GAM";
    }

    @Override
    public String getBidderToken() {
        // Always null: no bidder token is offered.
        return null;
    }

    @Override
    public void load(Context context, String deviceId) {
        try {
            Logger.trace();
            // Runs before the request so that, under the first-load policy, the SDK is ready when
            // RewardedAd.load runs.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            tracker.track("LC");

            // ADMOB requests carry the mediation settings; GAM requests use the context alone.
            AdRequest adRequest = networkType == AdNetworkType.ADMOB ? AdmobUtils.createRequest(context, settings) : AdmobUtils.createRequest(context);
            // Passing this routes the result to onAdLoaded or onAdFailedToLoad.
            RewardedAd.load(context, adUnitId, adRequest, this);

        } catch (Throwable throwable) {
            // Any throw in load is tracked as INTERNAL_ERROR and reported under
            // UNEXPECTED_EXCEPTION; the listener is told only if one is set.
            Logger.error("error: ", throwable);
            tracker.track("OF", "re", AdError.INTERNAL_ERROR.name());
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
            if (listener != null) {
                MainThreadExecutor.execute(this::notifyInternalErrorOnLoad);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        int errorCode = loadAdError.getCode();
        AdError adError = AdmobUtils.fromErrorCode(errorCode);
        Logger.debug(adError.name());
        // The tracker records the raw network code; the listener gets the mapped AdError, which
        // the lambda captures.
        tracker.track("OF", "re", errorCode);
        if (listener != null) {
            MainThreadExecutor.execute(() -> notifyFailedToLoad(adError));
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // Replaces any earlier listener; queued callbacks read the field when they run.
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.check(context instanceof Activity, "Context must be activity!");
            // Tracked before the loaded check, so every show attempt is recorded.
            tracker.track("SC");
            if (rewardedAd == null) {
                sendFailToShowEvent("not loaded");
            } else {
                // Attached before show so that events raised while showing reach this callback.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        try {
                            Logger.trace();
                            tracker.track("OC");
                            if (listener != null) {
                                // Here this is the anonymous callback, so the reference resolves
                                // to its own notifyClosed.
                                MainThreadExecutor.execute(this::notifyClosed);
                            }
                        } catch (Throwable th) {
                            Logger.error("error: ", th);
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                        // The mapped error name only feeds the tracked text; the listener always
                        // receives SHOW_FAILED.
                        sendFailToShowEvent(AdmobUtils.fromErrorCode(error.getCode()).name());
                    }

                    @Override
                    public void onAdImpression() {
                        try {
                            Logger.trace();
                            tracker.track("OI");
                            if (listener != null) {
                                MainThreadExecutor.execute(this::notifyImpression);
                            }
                        } catch (Throwable th) {
                            Logger.error("error: ", th);
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        try {
                            Logger.trace();
                            tracker.track("OO");
                            if (listener != null) {
                                MainThreadExecutor.execute(this::notifyOpened);
                            }
                        } catch (Throwable th) {
                            Logger.error("error: ", th);
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }

                    private void notifyClosed() {
                        try {
                            listener.onClosed();
                        } catch (Throwable th) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }

                    private void notifyImpression() {
                        try {
                            listener.onImpression();
                        } catch (Throwable th) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }

                    private void notifyOpened() {
                        try {
                            listener.onOpened();
                        } catch (Throwable th) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                        }
                    }
                });
                // onRewardEarned is passed as the reward callback, apart from the full-screen
                // callback, so the reward is reported independently of open, impression and close.
                rewardedAd.show((Activity) context, this::onRewardEarned);
                // A one-time ad: the next show needs a new load.
                rewardedAd = null;
            }
        } catch (Throwable th) {
            // A throw anywhere in showAd, including the Activity cast, is reported under
            // FAILED_SHOWING_ADD and becomes a show failure with reason "exception"; if it happens
            // before the clear, rewardedAd stays set.
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, th);
            sendFailToShowEvent("exception");
        }
    }

    /**
     * The parameter shadows the field, so this. is needed. The ad is cleared when shown.
     */
    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        Logger.trace();
        // Stored before the listener is told, so a showAd made from onLoaded finds the ad.
        this.rewardedAd = rewardedAd;
        tracker.track("OL");
        if (listener != null) {
            MainThreadExecutor.execute(this::notifyLoaded);
        }
    }

    /**
     * The RewardItem argument is not read; the tracker gets EMPTY_REWARD's name under "rn" and its
     * amount under "ra", and the listener is sent the same values.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        try {
            tracker.track("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
            if (listener != null) {
                MainThreadExecutor.execute(this::notifyRewardCompleted);
            }
        } catch (Throwable th) {
            Logger.error("error: ", th);
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Called from the lambda in onAdFailedToLoad with the error already mapped.
     */
    private void notifyFailedToLoad(AdError adError) {
        try {
            listener.onFailedToLoad(adError);
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }
}
