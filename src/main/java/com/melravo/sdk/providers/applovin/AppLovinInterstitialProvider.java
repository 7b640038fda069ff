/*
 * Adapts AppLovin interstitials to AdProvider. load asks AppLovin's ad service for the next
 * interstitial, by zone when one is set, and a LoadTimeout started after each request runs
 * alongside the AppLovin callbacks. The AppLovin load, display and click callbacks this class
 * implements are relayed to the one AdListener given to setListener. Each relay is posted to the
 * main thread and wrapped so any Throwable goes to CrashReporter. The AppLovinSdk instance is
 * created in the constructor or during load, depending on the settings' initialization policy.
 * showAd renders the stored ad in a dialog whose callbacks come back to this object.
 */
package com.melravo.sdk.providers.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.ThreadUtil;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.params.AdParams;
import com.melravo.sdk.providers.common.EventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;
import com.melravo.sdk.providers.common.TimeoutHelper;

public class AppLovinInterstitialProvider
        implements AdProvider, AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener,
        AppLovinAdVideoPlaybackListener, Proguard.KeepMethods {

    /**
     * Normalized by AppLovinHelper; when empty, load requests by interstitial size instead of by
     * zone.
     */
    private final String zoneId;
    private final AppMediationSettings settings;
    private final EventLogger eventLogger;
    /**
     * Its duration comes from per-network settings looked up by the params' timeoutKey.
     */
    private final LoadTimeout loadTimeout;

    private final String adUnitId;
    private AdListener listener;
    /**
     * Set in adReceived, cleared in failedToReceiveAd, and handed to showAndRender in showAd.
     */
    private AppLovinAd loadedAd;
    /**
     * Null until initializeSDKIfNeeded runs with the mode that matches the settings' policy.
     */
    private AppLovinSdk sdk;

    public AppLovinInterstitialProvider(AdParams data) {

        this.adUnitId = data.adUnitId;
        this.zoneId = AppLovinHelper.normalizeZoneId(data.zoneId);
        this.settings = data.settings;
        this.eventLogger = new EventLogger(
                data.placement,
                AdNetworkType.APPLOVIN, AdType.INTERSTITIAL,
                data.adUnitId, data.zoneId,
                AppLovinRewardedVideoProvider.getSdkVersion()
        );
        this.loadTimeout = new LoadTimeout(
                settings.getLoadAdTimeoutSecondsByNetwork(data.timeoutKey), eventLogger
        );

        // Creates the SDK here only when the policy is INIT_AD_NETWORKS_ON_CONSTRUCTION; otherwise
        // load does it.
        initializeSDKIfNeeded(data.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Every call whose mode equals the policy creates the SDK through AppLovinHelper.createSdk;
     * other calls change nothing.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        if (mode == settings.getAdNetworksInitializationPolicy()) {
            sdk = AppLovinHelper.createSdk(context, adUnitId, settings);
        }
    }

    /**
     * Logs the reason, then posts onFailedToShow(SHOW_FAILED) to the main thread, skipping the
     * post if no listener is set.
     */
    private void sendFailToShowEvent(String eventReason) {
        eventLogger.log("OFS", "re", "AppLovinInterstitialProvider: " + eventReason);
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable error) {
                    CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                }
            }
        });
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        try {
            Logger.trace();
            eventLogger.log("OIC");
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    /**
     * One AppLovin display event is reported as two events: opened first, then impression.
     */
    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        try {
            Logger.trace();
            eventLogger.log("OO");
            eventLogger.log("OI");
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    /**
     * Closing is reported as onClosed followed by onNoLongerAvailable; in SharedAdProvider the
     * latter resets state to NOT_LOADED for the next load.
     */
    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        try {
            Logger.trace();
            eventLogger.log("OC");
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        try {
            Logger.trace();
            // A result that arrives after the load timeout has already fired is dropped, so
            // nothing is logged or stored for it.
            if (loadTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }
            eventLogger.log("OL");
            loadedAd = ad;
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded("AppLovinInterstitialProvider");
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        try {
            Logger.trace();
            if (loadTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }
            // Cleared so a failed load leaves no earlier ad for showAd to render.
            loadedAd = null;
            final AdError adError = AppLovinHelper.toAdError(errorCode);
            eventLogger.log("OF", "re", adError.name());
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(adError);
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void load(final Context context) {
        try {
            Logger.trace();
            eventLogger.log("LC");
            // When the policy is INIT_AD_NETWORKS_ON_FIRST_LOAD, this creates the SDK on each
            // load.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            AppLovinHelper.initSdk(context);
            // load ad
            if (zoneId.isEmpty()) {
                // With no zone, AppLovin picks the next ad of interstitial size.
                sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            } else {
                sdk.getAdService().loadNextAdForZoneId(zoneId, this);
            }
            // The timer starts only after the request call returns, and it gets the same listener
            // the callbacks use.
            loadTimeout.start(listener);
        } catch (final Throwable error) {
            Logger.e("error: ", error);
            eventLogger.log("OF", "re", AdError.INTERNAL_ERROR.name());
            // Cancels the timer in case start had already run before the throw.
            loadTimeout.cancel();
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, error);
            if (listener != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable error) {
                            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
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
            Logger.trace();
            eventLogger.log("SC");
            AppLovinInterstitialAdDialog dialog =
                    AppLovinInterstitialAd.create(sdk, context);
            dialog.setAdDisplayListener(this);
            dialog.setAdClickListener(this);
            dialog.setAdVideoPlaybackListener(this);
            dialog.showAndRender(loadedAd);
        } catch (Throwable error) {
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, error);
            sendFailToShowEvent("exception");
        }
    }

    /**
     * Required by AppLovinAdVideoPlaybackListener; an interstitial reports no video progress or
     * reward, so both methods are empty.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
    }

    /**
     * Does nothing, although SharedAdProvider calls it when its last holder is removed.
     */
    @Override
    public void destroy() {
    }

}
