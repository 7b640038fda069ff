/*
 * Wraps one Facebook Audience Network interstitial placement behind the mediation AdProvider
 * interface. load builds a fresh InterstitialAd, applies privacy options from Pam and registers
 * this object as the ad's listener. The network then calls the on* methods, and each one records a
 * short event code through AdEventTracker and posts the matching AdListener callback through
 * MainThreadExecutor. showAd checks load and expiry state before showing. Exceptions in load and
 * showAd, and errors the network reports, end in a tracked event and, when a listener is set, a
 * failure callback rather than an exception thrown to the caller.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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
import com.melravo.sdk.providers.common.AdEventTracker;

public class FacebookInterstitialProvider implements AdProvider, InterstitialAdListener, Proguard.KeepMethods {
    /**
     * Application context, used only by getBidderToken; load and SDK initialization use the
     * contexts passed to them instead.
     */
    private final Context context;
    private final String placementId;
    private final AppMediationSettings settings;
    /**
     * Built once with the FAN network, interstitial type, app id, placement and the version from
     * FacebookRewardedVideoProvider.getSdkVersion, and used for every event code this provider
     * tracks.
     */
    private final AdEventTracker eventTracker;
    /**
     * Null until setListener is called; every notification path checks it for null before calling
     * it.
     */
    private AdListener listener;

    /**
     * Null until the first load; each later load destroys the current ad and then replaces it.
     */
    private InterstitialAd interstitialAd;

    public FacebookInterstitialProvider(ProviderConfig providerConfig) {
        this.context = providerConfig.context.getApplicationContext();
        this.placementId = providerConfig.adUnitId;
        this.settings = providerConfig.settings;
        this.eventTracker = new AdEventTracker(AdNetworkType.FAN, AdType.INTERSTITIAL,
                providerConfig.appId, placementId, FacebookRewardedVideoProvider.getSdkVersion());

        // Initializes here only when the configured policy is INIT_AD_NETWORKS_ON_CONSTRUCTION;
        // load repeats the check against INIT_AD_NETWORKS_ON_FIRST_LOAD, so for one policy value
        // at most one of the two call sites initializes.
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Calls FacebookSdkHelper.initialize only when the expected policy equals the one in settings;
     * any other configured policy makes this a no-op.
     */
    private void initializeSDKIfNeeded(Context context, AdNetworkInitializationMode expectedInitializationPolicy) {
        if (expectedInitializationPolicy == settings.getAdNetworksInitializationPolicy()) {
            FacebookSdkHelper.initialize(context);
        }
    }

    /**
     * Tracks "OFS" with the provider name and reason, e.g. "FacebookInterstitialProvider: not
     * loaded", then posts onFailedToShow(SHOW_FAILED); the null check sits inside the runnable, so
     * it sees the listener as it is when the post runs.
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
     * InterstitialAd instance load configures.
     */
    public InterstitialAd createInterstitialAdInstance(Context context, String placementId) {
        return new InterstitialAd(context, placementId);
    }


    /**
     * Leaves the field set after destroying it; errors go to CrashReporter under
     * FAILED_DESTROYING_ADD instead of propagating.
     */
    @Override
    public void destroy() {
        try {
            if (interstitialAd != null) {
                Logger.logDebug("Destroying: " + interstitialAd.getClass().getSimpleName());
                interstitialAd.destroy();
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_DESTROYING_ADD, e);
        }
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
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
            // "LC" is tracked before SDK initialization and the other steps that can throw, so a
            // failed attempt still records it.
            eventTracker.track("LC");
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Privacy options are reapplied before every load: RESTRICTED consent passes the "LDU"
            // option with two zero arguments, while any other consent passes an empty option
            // array.
            if (Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"},0,0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
            // The previous ad and its listener are released before the new one replaces it.
            if (interstitialAd != null) interstitialAd.destroy();
            interstitialAd = createInterstitialAdInstance(context, placementId);
            // Registering this object as the ad listener is what routes this ad's events into the
            // on* methods below.
            InterstitialAd.InterstitialAdLoadConfigBuilder interstitialAdLoadConfigBuilder = interstitialAd.buildLoadAdConfig()
                    .withAdListener(this);
            // A null token leaves out withBid, so the ad loads without a bid token; a non-null
            // token is attached to the load config.
            if (token != null) {
                interstitialAdLoadConfigBuilder.withBid(token);
            }
            interstitialAd.loadAd(interstitialAdLoadConfigBuilder.build());
        } catch (Throwable e) {
            // Any throw in the steps above lands here. It is reported under FAILED_LOADING_ADD,
            // "OF" is tracked with INTERNAL_ERROR as the reason, and the listener, if set, is
            // posted onFailedToLoad(UNKNOWN).
            Logger.logError("error:", e);
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_LOADING_ADD, e);
            // The nested try stops a failure while tracking or posting from escaping load; that
            // failure is reported as UNEXPECTED_EXCEPTION.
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
     * Class-specific label used in fail-to-show event data and passed to onLoaded; getName returns
     * the shorter network label instead.
     */
    public String name() {
        return "FacebookInterstitialProvider";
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
            // Three outcomes: a loaded, still valid ad is shown; a loaded but invalidated ad fails
            // with "ad expired"; an unloaded ad fails with "not loaded". If load was never called,
            // interstitialAd is null, this call throws NullPointerException, and the catch below
            // reports it and fails with "exception".
            if (interstitialAd.isAdLoaded()) {
                if (!interstitialAd.isAdInvalidated()) {
                    interstitialAd.show();
                }else {
                    sendFailToShowEvent("ad expired");
                }
            } else {
                sendFailToShowEvent("not loaded");
            }
        } catch (Throwable e) {
            Logger.logError("error:", e);
            CrashReporter.getInstance().reportException(HandledExceptionKeys.FAILED_SHOWING_ADD, e);
            sendFailToShowEvent("exception");
        }
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    /**
     * Tracks "OIC" and posts onClicked; a throw from the listener is reported inside the runnable
     * instead of escaping the posted task.
     */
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

    /**
     * Passes name() so the listener learns which provider finished loading.
     */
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

    /**
     * The listener gets the network code mapped through FacebookSdkHelper.toAdError, while the
     * tracked reason keeps the raw "code:message" pair, e.g. code 1001 with message "No fill"
     * gives "1001:No fill".
     */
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

    /**
     * Dismissal maps to the "OC" event and the onClosed callback.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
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

    /**
     * Display maps to "OO" and onOpened; the impression is reported separately by
     * onLoggingImpression.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {
        try {
            Logger.logMethodCall();
            eventTracker.track("OO");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    public void run() {
                        try {
                            listener.onOpened();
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

    /**
     * Tracks "OI" and posts onImpression on every call; this class keeps no once-per-load guard.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        try {
            Logger.logMethodCall();
            eventTracker.track("OI");
            if (listener != null) {
                MainThreadExecutor.post(new Runnable() {
                    public void run() {
                        try {
                            listener.onImpression();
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

}
