/*
 * Adapts the Vungle SDK to the mediation AdProvider interface for full-screen ads, with one
 * placement per instance. Construction and each load submit work to a static single-thread
 * executor, so init waits and loads run one after another. A load waits for init when the policy
 * is first-load, then calls loadInternal on the main thread. Every instance shares the static init
 * latch and the static app id, and all instances must agree on that app id. Vungle load and play
 * callbacks become tracked events plus listener calls posted to the main thread, each guarded so a
 * listener exception is reported rather than thrown.
 */
package com.melravo.sdk.providers.vungle;

import android.content.Context;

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
import com.melravo.sdk.providers.common.SdkVersionReader;
import com.vungle.warren.BuildConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VungleFullScreenAdProvider implements AdProvider, Proguard.KeepMethods {

    /**
     * Has a count of one and is shared by every instance, so it is released by the first init
     * callback from any of them. After that, every await returns at once.
     */
    public static CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Has one worker thread, so the constructor's init wait and each LoadTask run strictly in
     * submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten by each constructor with the latest config's application context, which the
     * construction-time init task then reads.
     */
    private static Context appContext;
    /**
     * Set by the first constructor. Later configs must carry the same id: for example, "A" then
     * "A" passes, but "A" then "B" throws and leaves the stored id unchanged.
     */
    private static String appId;
    private final AppMediationSettings settings;
    private final AdEventTracker reporter;
    /**
     * Taken from config.adUnitId and used for loading, the playability check and playback.
     * LoadInternalTask also reads it directly.
     */
    final String placementId;
    private final AdType adType;
    /**
     * May be null, since every notify method checks it before posting. The posted runnables read
     * the field again when they run on the main thread.
     */
    private AdListener listener;

    public VungleFullScreenAdProvider(ProviderConfig config) {
        appContext = config.context.getApplicationContext();
        adType = config.adType;

        // Accepts the id when none is stored yet or when it matches. Otherwise construction fails
        // before the tracker or the init task is created.
        if (appId == null || appId.equals(config.appId)) {
            appId = config.appId;
        } else {
            throw new IllegalStateException("Vungle App can use only one Vungle app Id.");
        }
        this.placementId = config.adUnitId;
        this.settings = config.settings;
        // Built with the static appId, which equals config.appId once the check above has passed.
        this.reporter = new AdEventTracker(AdNetworkType.VUNGLE, config.adType, appId, this.placementId, getSdkVersion());
        // Queued so that a construction-time init policy starts Vungle without blocking the
        // caller. Under any other policy this task returns immediately.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                waitForVungleToInitializeIfNeeded(appContext, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
            }
        });
    }

    public static String getSdkVersion() {
        // Reads the version from the Vungle SDK's BuildConfig class through SdkVersionReader.
        return SdkVersionReader.readVersion(BuildConfig.class);
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getBidderToken() {
        // Always returns null, so no bidder token is offered for this network.
        return null;
    }

    @Override
    public String getName() {
        return "Vungle";
    }

    @Override
    public void load(Context context, String token) {
        try {
            Logger.log();
            // Queues the load behind any pending init wait; the token argument is ignored
            // and the placementId from config is used.
            reporter.track("LC");
            // Returns immediately; the result arrives later as a listener callback on the main
            // thread.
            executor.submit(new LoadTask(this, context));
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Reached on the main thread through LoadInternalTask. Consent is pushed to Vungle before
     * every load, so a change in Pam consent applies to the next request.
     */
    final void loadInternal(Context context, String placementId) {
        try {
            Vungle.Consent consent;
            // Only NON_RESTRICTED maps to opted in; every other consent value opts out in both the
            // consent and CCPA calls.
            if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.NON_RESTRICTED) {
                consent = Vungle.Consent.OPTED_IN;
            } else {
                consent = Vungle.Consent.OPTED_OUT;
            }
            Vungle.updateConsentStatus(consent, "1.0.0");
            Vungle.updateCCPAStatus(consent);
            // Both the success and the error callback go through the notify methods, which post to
            // the main thread themselves.
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String id) {
                    try {
                        Logger.log(id);
                        notifyAdLoaded();
                    } catch (Throwable t) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                    }
                }

                @Override
                public void onError(String id, VungleException throwable) {
                    try {
                        Logger.log(id + ": " + throwable.getLocalizedMessage() + throwable.getExceptionCode());
                        // Every Vungle load error reaches the listener as NO_FILL. The exception
                        // code and message survive only in the tracked reason, as "code:message".
                        notifyFailedToLoad(AdError.NO_FILL, throwable.getExceptionCode() + ":" + throwable.getMessage());
                        Logger.logError("Failed to load: ", throwable);
                    } catch (Throwable t) {
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                    }
                }
            });
        } catch (Throwable t) {
            // A throw from the consent calls or from loadAd still produces an INTERNAL_ERROR
            // failure, so the load never ends without a callback.
            Logger.logError("error: ", t);
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad(AdError.INTERNAL_ERROR, t.getMessage());
        }

    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            reporter.track("SC");
            // Show is expected only after a successful load. A placement that cannot play is
            // crash-reported as ILLEGAL_STATE and surfaced as a "not ready" show failure.
            if (Vungle.canPlayAd(placementId)) {
                // Passes no per-play config. Only the end-with-flags, start, viewed and error
                // callbacks forward anything; the others are empty.
                Vungle.playAd(placementId, null, new PlayAdCallback() {
                    @Override
                    public void creativeId(String id) {
                    }

                    @Override
                    public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                        Logger.log();
                        notifyAdEnd(completed, isCTAClicked);
                    }

                    @Override
                    public void onAdStart(String id) {
                        Logger.log();
                        notifyAdStart();
                    }

                    @Override
                    public void onAdViewed(String id) {
                        Logger.log();
                        notifyAdViewed();
                    }

                    @Override
                    public void onAdEnd(String id) {
                    }

                    @Override
                    public void onAdClick(String id) {

                    }

                    @Override
                    public void onAdRewarded(String id) {
                    }

                    @Override
                    public void onAdLeftApplication(String id) {
                    }

                    @Override
                    public void onError(String id, VungleException throwable) {
                        Logger.log();
                        Logger.logError("Failed to play ad: ", throwable);
                        // An error after playback was accepted counts as a show failure and is
                        // also crash-reported.
                        notifyFailedToShow(throwable.getLocalizedMessage());
                        CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, throwable);
                    }
                });
            } else {
                CrashReporter.getInstance().report(HandledExceptionKeys.ILLEGAL_STATE, new IllegalStateException("Expecting ad to be ready but got can't play: " + placementId));
                notifyFailedToShow("not ready");
            }
        } catch (Throwable t) {
            // A throw while checking or starting playback becomes a generic "exception" show
            // failure.
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToShow("exception");
        }
    }


    /**
     * Posts up to three listener calls in this order: reward, click, then close. For example,
     * completed=true and isCTAClicked=false on a REWARDED_VIDEO posts onRewardedVideoCompleted
     * then onClosed, while the same end on another ad type posts only onClosed.
     */
    private void notifyAdEnd(boolean completed, boolean isCTAClicked) {
        try {

            // A reward needs both a completed view and the rewarded-video type; an incomplete view
            // gives no reward.
            if (completed && adType == AdType.REWARDED_VIDEO) {
                reporter.track("ORC");
                if (listener != null) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // No amount comes from Vungle, so the shared empty reward is sent.
                                listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
                            } catch (Throwable t) {
                                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                            }
                        }
                    });
                }
            }

            if (isCTAClicked) {
                reporter.track("OIC");
                if (listener != null) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onClicked();
                            } catch (Throwable t) {
                                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                            }
                        }
                    });
                }
            }

            // Close is tracked and posted on every end, whatever the completion and click flags
            // are.
            reporter.track("OC");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    /**
     * Tracks the event even with no listener, then posts onLoaded with a fixed name string.
     */
    private void notifyAdLoaded() {
        try {
            reporter.track("OL");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded("VungleFullScreenAd");
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Vungle's ad start is surfaced to the listener as onOpened.
     */
    private void notifyAdStart() {
        try {
            reporter.track("OO");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Vungle's onAdViewed is what counts as the impression here.
     */
    private void notifyAdViewed() {
        try {
            reporter.track("OI");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onImpression();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Package-visible because LoadTask calls it from the executor thread. The reason goes only to
     * the tracker; the listener receives just the AdError.
     */
    final void notifyFailedToLoad(final AdError error, final String reason) {
        try {
            reporter.track("OF", "re", reason);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(error);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * The reason is prefixed with the provider name for tracking, and the listener gets
     * SHOW_FAILED whatever the reason.
     */
    private void notifyFailedToShow(String reason) {
        try {
            reporter.track("OFS", "re", "VungleFullScreenAdProvider: " + reason);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    // Starts Vungle init when the policy matches and blocks until it reports back or the configured timeout passes.
    final void waitForVungleToInitializeIfNeeded(Context context, AdNetworkInitializationMode mode) {
        // Once Vungle is up, both the construction task and each LoadTask pass straight through.
        if (Vungle.isInitialized()) {
            return;
        }
        // Only the caller whose mode matches the configured policy starts init. Under a
        // construction policy the LoadTask call returns at once; under a first-load policy the
        // constructor's task does.
        if (mode != settings.getAdNetworksInitializationPolicy()) {
            return;
        }
        try {
            VungleSettings vungleSettings = new VungleSettings.Builder().build();
            // Init is started from the executor thread, which then blocks on the latch until one
            // of the two callbacks releases it or the timeout passes.
            Vungle.init(appId, context.getApplicationContext(), new InitCallback() {
                @Override
                public void onError(VungleException throwable) {
                    try {
                        Logger.log();
                        // Counted down before logging and reporting, so a throw in those steps
                        // cannot hold the wait until the timeout.
                        initLatch.countDown();
                        Logger.logError("Failed to initialize: ", throwable);
                        CrashReporter.getInstance().report(HandledExceptionKeys.REPORTED_EXCEPTION, "Vungle init failed: " + throwable.getLocalizedMessage(), throwable);
                    } catch (Throwable t) {
                        Logger.logError("Thrown while failed to initialize: ", t);
                    }
                }

                @Override
                public void onSuccess() {
                    Logger.log();
                    initLatch.countDown();
                }

                @Override
                public void onAutoCacheAdAvailable(String id) {
                }
            }, vungleSettings);
            // The await result is ignored: whether init finished or timed out, the caller then
            // checks Vungle.isInitialized() itself.
            initLatch.await(settings.getVungleMaxSecondsToWaitForInit(), TimeUnit.SECONDS);
        } catch (Throwable t) {
            // Failures to start init or to wait are only logged and reported here. Any resulting
            // load failure is sent by LoadTask's own check.
            Logger.logError("error: ", t);
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }
}
