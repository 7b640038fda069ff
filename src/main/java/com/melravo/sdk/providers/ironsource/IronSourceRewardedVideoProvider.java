/*
 * Wraps a shared IronSource helper as a rewarded-video provider for the mediation layer. load and
 * showAd pass requests to the helper under a key built from the instance id that the constructor
 * parses from the ad unit id. The helper then calls back into the listener methods here. Each
 * callback records a tracked event and posts the matching AdListener call to the main thread,
 * inside a try that sends any throwable to the crash reporter. A successful showAd starts a show
 * timeout. Every show-phase callback cancels that timeout first, and a callback that comes after
 * the timeout fired is reported and dropped.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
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
import com.melravo.sdk.mediation.AdUnitType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.TimeoutHelper;

/**
 * Serves two sides: the mediation layer calls the provider methods, and the helper calls the
 * extended listener methods. Both sides share listener, eventTracker and showTimeoutHandler.
 */
public class IronSourceRewardedVideoProvider implements AdProvider, IronSourceHelper.IronSourceExtendedAdListener,
        Proguard.KeepMethods {

    private final String appKey;

    /**
     * Combined with REWARDED_VIDEO, this forms the AdRequestKey used by both load and showAd, so
     * readiness and show refer to the ad that load requested.
     */
    private final String instanceId;

    /**
     * Set only by setListener and may stay null. Every callback checks for null before posting, so
     * events that come before setListener are tracked but reach no listener.
     */
    private AdListener listener;

    private final AdType adType = AdType.REWARDED_VIDEO;

    private final AdEventTracker eventTracker;

    /**
     * Armed after a successful showAd and cancelled by each show-phase callback. The cancel result
     * tells whether the timeout had already fired. Its length is the IronSource show timeout
     * setting, in milliseconds.
     */
    private final ShowTimeoutHandler showTimeoutHandler;

    private final AppMediationSettings settings;

    public IronSourceRewardedVideoProvider(ProviderConfig config) {
        appKey = config.appId;
        instanceId = IronSourceHelper.parseInstanceId(config.adUnitId);
        settings = config.settings;
        eventTracker = new AdEventTracker(AdNetworkType.IRONSOURCE, adType, config.appId, config.adUnitId, getSdkVersion());
        showTimeoutHandler = new ShowTimeoutHandler(settings.getIronSourceShowTimeoutMillis());

        // auction ad units always initialize the SDK right away
        if (config.adUnitType == AdUnitType.AUCTION) {
            initializeSDK(config.context);
        } else {
            // Other unit types initialize here only under the INIT_AD_NETWORKS_ON_CONSTRUCTION
            // policy, and load covers the first-load policy. An auction unit under the first-load
            // policy calls initialize twice: once here and once on its first load.
            initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
        }
    }

    private void initializeSDK(Context context) {
        // The cast below throws ClassCastException for a non-Activity context, whatever check
        // does. From the constructor the exception escapes to the caller. From load it lands in
        // load's catch and becomes an INTERNAL_ERROR load failure.
        Logger.check(context instanceof Activity, "Context must be activity!");
        Logger.info("Initializing IronSource SDK");
        IronSourceHelper.getInstance().initialize((Activity) context, appKey);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode source) {
        // Initializes only when the caller's mode equals the configured policy. If the policy is
        // neither mode passed in this class, this provider never starts the SDK itself.
        if (source == settings.getAdNetworksInitializationPolicy()) {
            initializeSDK(context);
        }
    }

    private void sendFailToShowEvent(final AdError error, String errorMessage) {
        // The reason joins the error name, the class name and the message. For example,
        // INVALID_REQUEST with "not ready" tracks "INVALID_REQUEST
        // IronSourceRewardedVideoProvider: not ready".
        eventTracker.track("OFS", "re", error.name() + " " + name() + ": " + errorMessage);

        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener is read when the runnable runs on the main thread, not when the
                    // runnable is posted.
                    if (listener != null) {
                        listener.onFailedToShow(error);
                    }
                } catch (Throwable e) {
                    CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                }
            }
        });
    }

    public AdType getAdType() {
        return adType;
    }

    public static String getSdkVersion() {
        return IronSourceHelper.getSdkVersion();
    }


    @Override
    public String getName() {
        return "IronSource";
    }

    @Override
    public String getBidderToken() {
        return IronSourceHelper.fetchBiddingToken();
    }

    @Override
    public void load(Context context, String adMarkup) {
        try {
            Logger.debug(appKey + ":" + instanceId);
            eventTracker.track("LC");
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Nothing is returned here. The helper reports the result later through onLoaded or
            // onFailedToLoad on this object, passed as the listener.
            IronSourceHelper.getInstance().loadAd(context, new AdRequestKey(AdType.REWARDED_VIDEO, instanceId), this, adMarkup);
        } catch (Throwable e) {
            // Any throwable, including one from initialization, becomes an INTERNAL_ERROR load
            // failure. It is tracked as OF and reported, and it is posted to the listener if one
            // is set at that moment.
            Logger.error("error: ", e);
            eventTracker.track("OF", "re", AdError.INTERNAL_ERROR.name());
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
                        }
                    }
                });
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
            Logger.debug(appKey + ":" + instanceId);
            eventTracker.track("SC");
            AdRequestKey requestKey = new AdRequestKey(AdType.REWARDED_VIDEO, instanceId);
            if (!IronSourceHelper.getInstance().isAdReady(requestKey)) {
                // A not-ready ad fails at once with INVALID_REQUEST, and the timeout is never
                // started.
                sendFailToShowEvent(AdError.INVALID_REQUEST, "not ready");
            } else {
                IronSourceHelper.getInstance().showAd(requestKey);
                // Started only after the helper's showAd returns without throwing. If isAdReady,
                // showAd or start throws, the catch turns it into an INTERNAL_ERROR show failure.
                showTimeoutHandler.start(listener, eventTracker);
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            sendFailToShowEvent(AdError.INTERNAL_ERROR, "exception");
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onLoaded(String providerName) {
        try {
            Logger.debug(appKey + ":" + instanceId);
            eventTracker.track("OL");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded(name());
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

    @Override
    public void onFailedToLoad(AdError error) {
        // The one-argument form tracks "UNKNOWN" as the reason. The error itself is only logged
        // and forwarded.
        onFailedToLoad(error, "UNKNOWN");
    }

    @Override
    public void onFailedToLoad(final AdError error, final String reason) {
        try {
            Logger.debug(appKey + ":" + instanceId + ": " + error.name());
            eventTracker.track("OF", "re", reason);
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(error);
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


    @Override
    public void onFailedToShow(AdError error) {
        onFailedToShow(error, "UNKNOWN");
    }

    @Override
    public void onFailedToShow(AdError error, String reason) {
        try {
            Logger.debug(appKey + ":" + instanceId + ": " + error.name());
            // Cancelling first gives one outcome per show. If the timeout already fired, the late
            // failure goes only to the crash reporter and the listener hears nothing.
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Got OFS after show-timeout");
                return;
            }
            sendFailToShowEvent(error, reason);
        } catch (Throwable e) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }

    }

    @Override
    public void onImpression() {

        try {
            Logger.debug(appKey + ":" + instanceId);
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Ad impression after show-timeout");
                return;
            }
            eventTracker.track("OI");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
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

    @Override
    public void onClicked() {
        try {
            Logger.debug(appKey + ":" + instanceId);
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Ad clicked after show-timeout");
                return;
            }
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

    @Override
    public void onNoLongerAvailable() {
    }

    @Override
    public void onOpened() {
        try {
            Logger.debug(appKey + ":" + instanceId);
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Ad opened after show-timeout");
                return;
            }
            eventTracker.track("OO");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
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

    @Override
    public void onClosed() {
        try {
            Logger.debug(appKey + ":" + instanceId);
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Ad closed after show-timeout");
                return;
            }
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

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        try {
            Logger.debug();
            if (showTimeoutHandler.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "Ad rewarded after show-timeout");
                return;
            }
            // The reward argument is not read. The tracked name and amount come from
            // Reward.EMPTY_REWARD, and the listener receives a new Reward built from the same two
            // values.
            eventTracker.track("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(new Reward(Reward.EMPTY_REWARD.getName(), Reward.EMPTY_REWARD.getAmount()));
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
     * Used for listener onLoaded and in show-failure reasons. It differs from getName, which
     * returns the network name.
     */
    private String name() {
        return "IronSourceRewardedVideoProvider";
    }


}
