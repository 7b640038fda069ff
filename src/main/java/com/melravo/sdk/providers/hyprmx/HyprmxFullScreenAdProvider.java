/*
 * Adapts one HyprMX placement to the mediation AdProvider contract for full-screen and rewarded
 * ads. The constructor takes the placement id from adUnitId and may initialize the SDK, depending
 * on the initialization policy. load starts a worker thread that waits, up to the per-network load
 * timeout, for initialization, then fetches the placement and loads it with this object as its
 * listener. Placement callbacks record an event through eventTracker and, when a listener is set,
 * post the matching AdListener call through MainThreadExecutor. showAd plays the placement once
 * HyprMX reports an ad available.
 */
package com.melravo.sdk.providers.hyprmx;

import android.content.Context;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;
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

public class HyprmxFullScreenAdProvider implements AdProvider, RewardedPlacementListener, Proguard.KeepMethods {

    private final AdType adType;
    private final String appId;
    private final AppMediationSettings mediationSettings;
    /**
     * Second colon-separated part of adUnitId; the event tracker still receives the full adUnitId.
     */
    private final String placementId;
    private final AdEventTracker eventTracker;

    /**
     * Assigned on load's worker thread and read by showAd; null until a load gets past
     * initialization.
     */
    private Placement placement;

    private AdListener listener;

    public HyprmxFullScreenAdProvider(final ProviderConfig config) {
        this.adType = config.adType;
        this.appId = config.appId;
        // adUnitId must contain a colon: "x:y" yields "y" and "a:b:c" yields "b", while a value
        // with no colon gives a one-element array, so index 1 throws and construction fails.
        this.placementId = config.adUnitId.split(":")[1];
        this.mediationSettings = config.settings;
        this.eventTracker = new AdEventTracker(AdNetworkType.HYPRMX, config.adType, config.appId, config.adUnitId, getSdkVersion());
        // Acts only under the ON_CONSTRUCTION policy; load makes the same call with the
        // ON_FIRST_LOAD mode.
        initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    private static String name() {
        return HyprmxFullScreenAdProvider.class.getSimpleName();
    }

    @Override
    public String getName() {
        return "HyprMX";
    }

    /**
     * Static so the constructor can pass it to AdEventTracker; delegates to SdkInitializer.
     */
    public static String getSdkVersion() {
        return SdkInitializer.getVersion();
    }

    /**
     * Initializes only when the given mode equals the configured policy, so for a given policy at
     * most one of the two call sites acts; under ON_FIRST_LOAD that is every load call. The HyprMX
     * load timeout from the settings is passed along.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode initializationMode) {
        if (initializationMode == mediationSettings.getAdNetworksInitializationPolicy()) {
            SdkInitializer.initialize(context, appId, mediationSettings.getLoadAdTimeoutSecondsByNetwork(AdNetworkType.HYPRMX));
        }

    }

    /**
     * For failures this class detects itself: the specific reason goes to the tracked event and
     * the listener always gets INTERNAL_ERROR. The posted Runnable has its own try, so an
     * exception in app code is recorded instead of reaching the main-thread executor.
     */
    private void notifyFailedToLoad(final String reason) {
        try {
            eventTracker.track("OF", "re", reason);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Shared by showAd and the display-error callback; the reason is tracked behind a fixed class
     * label, and the listener only sees SHOW_FAILED.
     */
    private void notifyFailedToShow(final String reason) {
        try {
            Logger.traceCall();
            eventTracker.track("OFS", "re", "HyprMxFullScreenAdProvider: " + reason);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * Returns null; load ignores its biddingToken argument.
     */
    @Override
    public String getBidderToken() {
        return null;
    }

    @Override
    public void load(final Context context, final String biddingToken) {
        try {
            Logger.traceCall();
            eventTracker.track("LC");

            // Acts only under the ON_FIRST_LOAD policy; the wait below applies under every policy.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);

            // Inside the anonymous Runnable, this would refer to the Runnable, so the provider is
            // captured here to pass as the placement listener.
            final HyprmxFullScreenAdProvider placementListener = this;


            // waits for the SDK initialization off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A false result from waitForInitialization, given the per-network
                        // timeout, fails the load with TIMED_OUT; a true result still needs
                        // INITIALIZATION_COMPLETE, otherwise the load fails with INIT_TIMED_OUT.
                        if (SdkInitializer.waitForInitialization(mediationSettings.getLoadAdTimeoutSecondsByNetwork(AdNetworkType.HYPRMX))) {
                            if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE) {
                                // The placement is fetched on each load and stored before loadAd,
                                // so showAd uses whatever this worker thread assigned last;
                                // results come back through this object's placement callbacks.
                                placement = HyprMX.INSTANCE.getPlacement(placementId);
                                placement.setPlacementListener(placementListener).loadAd();
                            } else {
                                Logger.warn("Load called but not initialized. failing load.");
                                notifyFailedToLoad("INIT_TIMED_OUT");
                            }
                        } else {
                            notifyFailedToLoad("TIMED_OUT");
                        }
                    } catch (Throwable t) {
                        // Worker-thread exceptions are recorded as FAILED_LOADING_ADD with an
                        // EXCEPTION_WHILE_INIT reason, kept apart from the EXCEPTION reason used
                        // when starting the thread itself fails.
                        CrashReporter.getInstance().record(HandledExceptionKeys.FAILED_LOADING_ADD, t);
                        notifyFailedToLoad("EXCEPTION_WHILE_INIT:" + t.getMessage());
                    }
                }
            }).start();
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad("EXCEPTION:" + t.getMessage());
        }
    }

    /**
     * Passes name() to onLoaded; an exception here is logged and recorded, but no load failure is
     * reported.
     */
    @Override
    public void onAdAvailable(final Placement placement) {
        try {
            Logger.traceCall();
            eventTracker.track("OL");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded(name());
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Logger.error("error:", t);
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * The finished flag is ignored: the listener gets onClosed whether or not the ad played to the
     * end, and rewards arrive only through onAdRewarded.
     */
    @Override
    public void onAdClosed(final Placement placement, boolean finished) {
        try {
            Logger.traceCall();
            eventTracker.track("OC");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Tracks the HyprMX error's enum name as the reason.
     */
    @Override
    public void onAdDisplayError(final Placement placement, HyprMXErrors hyprMXErrors) {
        notifyFailedToShow(hyprMXErrors.name());
    }

    /**
     * An expired ad is reported as no longer available rather than as a load or show failure, with
     * EXPIRED as the tracked reason.
     */
    @Override
    public void onAdExpired(final Placement placement) {
        try {
            Logger.traceCall();
            Logger.info("Ad expired at placement: " + placement.getName());
            eventTracker.track("OU", "re", "EXPIRED");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onNoLongerAvailable();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * No reason is tracked and the listener gets UNKNOWN, since this callback carries only the
     * placement.
     */
    @Override
    public void onAdNotAvailable(final Placement placement) {
        try {
            Logger.traceCall();
            eventTracker.track("OF");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.UNKNOWN);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * HyprMX supplies the currency and amount, and the amount is stored as text, so ("coins", 5)
     * becomes a Reward named coins with amount "5".
     */
    @Override
    public void onAdRewarded(final Placement placement, final String currencyType, final int amount) {
        try {
            Logger.traceCall();
            Logger.check(adType == AdType.REWARDED_VIDEO);
            final Reward reward = new Reward(currencyType, String.valueOf(amount));
            eventTracker.track("ORC", "rn", reward.getName(), "ra", reward.getAmount());
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(reward);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    /**
     * Start of playback counts as both open and impression; onImpression is skipped if onOpened
     * throws, because both share one try.
     */
    @Override
    public void onAdStarted(final Placement placement) {
        try {
            Logger.traceCall();
            eventTracker.track("OO");
            eventTracker.track("OI");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context activityContext) {
        try {
            Logger.traceCall();
            eventTracker.track("SC");
            // Needs a placement from a load that got past initialization and that HyprMX reports
            // available; otherwise the caller gets a failed-show notification.
            if (placement != null && placement.isAdAvailable()) {
                placement.showAd();
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable t) {
            Logger.error("error:", t);
            // Show exceptions are recorded under FAILED_SHOWING_ADD rather than
            // UNEXPECTED_EXCEPTION.
            CrashReporter.getInstance().record(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            notifyFailedToShow("exception");
        }

    }

    /**
     * Releases nothing; the placement and listener fields stay set.
     */
    @Override
    public void destroy() {
        // no op
    }
}
