/*
 * Serves one IronSource interstitial instance to the mediation layer and is also the listener that
 * the shared IronSourceHelper notifies for that instance. The constructor derives the app key and
 * instance id and may start the SDK, depending on unit type and initialization policy. load may
 * also start it, then asks the helper to load under an interstitial key with this object as
 * listener. Each event coming back is recorded by the event tracker, then forwarded on the main
 * thread to the listener given through setListener, and any exception is reported to the crash
 * reporter instead of being thrown.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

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
import com.melravo.sdk.mediation.AdUnitType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;

public class IronSourceInterstitialProvider implements AdProvider, IronSourceHelper.IronSourceExtendedAdListener, Proguard.KeepMethods {

    /**
     * Taken from the config's appId and passed to IronSource as the app key.
     */
    private final String appKey;
    /**
     * Third colon-separated part of the config's ad unit id. Construction throws if the id has
     * fewer parts.
     */
    private final String instanceId;
    private final AdEventTracker eventLogger;
    private final AdType adType = AdType.INTERSTITIAL;
    private final AppMediationSettings settings;
    /**
     * Outer listener. Events that arrive while it is null are still tracked but are not forwarded.
     */
    private AdListener listener;

    /**
     * The tracker is tagged with the network, the interstitial type, the app id and the full ad
     * unit id, so every tracked event carries them.
     */
    public IronSourceInterstitialProvider(ProviderConfig providerConfig) {
        this.appKey = providerConfig.appId;
        this.instanceId = IronSourceHelper.parseInstanceId(providerConfig.adUnitId);
        this.settings = providerConfig.settings;
        this.eventLogger = new AdEventTracker(AdNetworkType.IRONSOURCE, adType, providerConfig.appId, providerConfig.adUnitId, IronSourceRewardedVideoProvider.getSdkVersion());

        // Auction units start the SDK here unconditionally. Other units start it only when the
        // policy is INIT_AD_NETWORKS_ON_CONSTRUCTION, and INIT_AD_NETWORKS_ON_FIRST_LOAD is left
        // to load.
        if (providerConfig.adUnitType == AdUnitType.AUCTION) {
            initializeSDK(providerConfig.context);
        } else {
            initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
        }
    }

    private void initializeSDK(Context context) {
        // The helper ignores repeat initialize calls apart from a context check, so reaching this
        // from both the constructor and load does not restart the SDK.
        Logger.assertTrue(context instanceof Activity, "Context must be activity!");

        Logger.debug("Initializing IronSource SDK");
        IronSourceHelper.getInstance().initialize((Activity) context, appKey);
    }

    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode mode) {
        // Initializes only when the given mode equals the configured policy, so each call site
        // handles exactly one policy.
        if (mode == settings.getAdNetworksInitializationPolicy()) {
            initializeSDK(context);
        }
    }

    /**
     * Records an "OFS" event whose detail joins reason and details with ": ", then posts
     * SHOW_FAILED to the listener on the main thread, whatever reason was given.
     */
    private void sendFailToShowEvent(String reason, String details) {
        eventLogger.trackEvent("OFS", "re", reason + ": " + details);
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onFailedToShow(AdError.SHOW_FAILED);
                    }
                } catch (Throwable t) {
                    CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                }
            }
        });
    }

    @Override
    public void destroy() {
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public String getName() {
        return "IronSource";
    }

    @Override
    public String getBidderToken() {
        // Can block the caller for about three seconds while the helper polls for a token, and may
        // return null.
        return IronSourceHelper.fetchBiddingToken();
    }

    @Override
    public void load(Context context, String adMarkup) {

        Logger.trace(appKey + ":" + instanceId);

        try {
            eventLogger.trackEvent("LC");
            // If the helper is not initialized, it calls onFailedToLoad on this object at once
            // with INVALID_REQUEST. That failure is then tracked and forwarded like one from the
            // SDK.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            IronSourceHelper.getInstance().loadAd(context, new AdRequestKey(AdType.INTERSTITIAL, instanceId), this, adMarkup);
        } catch (Throwable t) {
            Logger.error("error: ", t);
            eventLogger.trackEvent("OF", "re", "EXCEPTION:" + t.getMessage());
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onClicked() {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("OIC");
            if (listener != null) {
                // Tracking runs on the calling thread before the post. The outer listener field is
                // read only when the posted task runs, and failures inside that task are reported
                // rather than thrown.
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onClosed() {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("OC");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onNoLongerAvailable() {
    }

    @Override
    public void onFailedToLoad(AdError error) {
        // The one-argument form records the detail as "UNKNOWN", since no detail string is
        // supplied.
        onFailedToLoad(error, "UNKNOWN");
    }

    @Override
    public void onFailedToShow(AdError error) {
        onFailedToShow(error, "UNKNOWN");
    }

    @Override
    public void onImpression() {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("OI");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onImpression();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onLoaded(final String providerName) {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("OL");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The name given by the helper is dropped, so listeners always receive
                            // this fixed provider name.
                            listener.onLoaded("IronSourceInterstitialProvider");
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onOpened() {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("OO");
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
    }

    @Override
    public void setListener(AdListener adListener) {
        // Must be set before load for load results and the exception path to reach the caller.
        this.listener = adListener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.trace(appKey + ":" + instanceId);
            eventLogger.trackEvent("SC");

            AdRequestKey request = new AdRequestKey(AdType.INTERSTITIAL, instanceId);
            // Readiness is checked first. An unready ad never reaches IronSource's show call and
            // is reported as a show failure with detail "not ready: none".
            if (IronSourceHelper.getInstance().isAdReady(request)) {
                IronSourceHelper.getInstance().showAd(request);
            } else {
                Logger.info("Not available");
                sendFailToShowEvent("not ready", "none");
            }
        } catch (Throwable t) {
            // Exceptions produce a FAILED_SHOWING_ADD crash report plus a show failure whose
            // detail holds the exception message.
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            sendFailToShowEvent("exception", t.getMessage());
        }
    }

    // --- IronSourceExtendedAdListener

    @Override
    public void onFailedToLoad(final AdError error, String details) {
        try {
            // A null error throws at error.name(), and the catch reports it instead of forwarding
            // anything.
            Logger.trace(appKey + ":" + instanceId + ": " + error.name());
            // The detail is IronSource's "code:message" string, or "UNKNOWN" when the one-argument
            // form was used.
            eventLogger.trackEvent("OF", "re", details);
            if (listener != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(error);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onFailedToShow(final AdError error, String details) {
        try {
            Logger.trace(appKey + ":" + instanceId + ": " + error.name());
            // The specific error only goes into the tracked detail, and the outer listener always
            // gets SHOW_FAILED. For example, NO_FILL with detail "x" is tracked as "NO_FILL: x".
            sendFailToShowEvent(error.name(), details);
        } catch (Throwable t) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

}
