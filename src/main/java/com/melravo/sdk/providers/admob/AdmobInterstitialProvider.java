/*
 * Loads and shows one interstitial ad at a time through the Google Mobile Ads SDK, for either the
 * ADMOB or the GAM network type, and reports each step to an AdEventTracker and to an optional
 * AdListener. load builds a request and passes this object as the load callback, so onAdLoaded
 * stores the ad in interstitialAd and onAdFailedToLoad maps the error. showAd attaches a
 * full-screen callback, shows the stored ad and clears the field, so each show needs its own
 * successful load before it. Listener calls are handed to MainThreadExecutor and wrapped so that a
 * throwing listener is reported to CrashReporter. Events that arrive while listener is null are
 * tracked but not passed on.
 */
package com.melravo.sdk.providers.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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
import com.melravo.sdk.providers.common.AdEventTracker;

/**
 * The instance is its own load callback, so it holds at most one loaded ad; a second load before
 * show lets the later result overwrite interstitialAd.
 */
public class AdmobInterstitialProvider extends InterstitialAdLoadCallback implements AdProvider, Proguard.KeepMethods {

    private final AdNetworkType networkType;
    private final String adUnitId;
    private final AdEventTracker tracker;
    private final AppMediationSettings settings;
    /**
     * Null means showAd takes the not-loaded path; set by onAdLoaded and cleared right after show.
     */
    private InterstitialAd interstitialAd;
    /**
     * May stay null; each dispatch site checks it first, except sendFailToShowEvent, whose
     * notifyFailedToShow checks it inside.
     */
    private AdListener listener;

    public AdmobInterstitialProvider(ProviderConfig providerConfig) {
        this.networkType = providerConfig.networkType;
        this.adUnitId = providerConfig.adUnitId;
        this.settings = providerConfig.settings;
        // The SDK version string is read once here through AdmobUtils and kept by the tracker for
        // every later event.
        this.tracker = new AdEventTracker(networkType, AdType.INTERSTITIAL, providerConfig.appId, adUnitId, getSdkVersion());

        // Initializes the SDK here only when the configured policy is
        // INIT_AD_NETWORKS_ON_CONSTRUCTION; otherwise load may do it.
        initializeSDKIfNeeded(providerConfig.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
    }

    /**
     * Queued after load throws; listener is read when this runs, so if it has become null the
     * NullPointerException lands in the catch and is reported.
     */
    private void notifyInternalErrorOnLoad() {
        try {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Sends the same INTERNAL_ERROR as notifyInternalErrorOnLoad, but is queued when
     * onAdFailedToLoad itself throws.
     */
    private void notifyInternalErrorOnException() {
        try {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Passes the full provider name from name(), which is null for a network type other than ADMOB
     * or GAM.
     */
    private void notifyLoaded() {
        try {
            listener.onLoaded(name());
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Checks listener itself because sendFailToShowEvent queues this without a prior null check.
     */
    private void notifyFailedToShow() {
        try {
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
     * The policy argument names the calling moment, and initialization runs only when it equals
     * the configured policy. With INIT_AD_NETWORKS_ON_FIRST_LOAD it runs on every load call, and
     * it always uses the application context rather than the one given.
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
     * Example: networkType GAM gives GoogleAdManagerInterstitialProvider, which the listener
     * receives in onLoaded.
     */
    private String name() {
        switch (networkType) {
            case ADMOB:
                return "AdmobInterstitialProvider";
            case GAM:
                return "GoogleAdManagerInterstitialProvider";
            default:
                return null;
        }
    }

    /**
     * The tracked text is the prefix plus the reason, e.g. "AdmobInterstitialProvider: not
     * loaded"; the listener then gets SHOW_FAILED.
     */
    private void sendFailToShowEvent(String error) {
        tracker.track("OFS", "re", "AdmobInterstitialProvider: " + error);
        MainThreadExecutor.execute(this::notifyFailedToShow);
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public String getName() {
        // Any type other than ADMOB yields "GAM".
        return networkType == AdNetworkType.ADMOB ? "Admob" : "GAM";
    }

    @Override
    public String getBidderToken() {
        // Always null: this provider offers no bidder token.
        return null;
    }

    @Override
    public void load(Context context, String deviceId) {
        try {
            Logger.trace();
            // Comes before the request so that, under the first-load policy, the SDK is set up
            // before InterstitialAd.load runs.
            initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            tracker.track("LC");

            // ADMOB requests are built with the mediation settings; GAM requests with the context
            // alone.
            AdRequest adRequest = networkType == AdNetworkType.ADMOB ? AdmobUtils.createRequest(context, settings) : AdmobUtils.createRequest(context);
            // Passing this routes the result to onAdLoaded or onAdFailedToLoad.
            InterstitialAd.load(context, adUnitId, adRequest, this);

        } catch (Throwable throwable) {
            // A throw from initialization, tracking, request building or the load call is tracked
            // as INTERNAL_ERROR and reported under FAILED_LOADING_ADD; the listener hears it only
            // if one is set.
            Logger.error("error: ", throwable);
            tracker.track("OF", "re", AdError.INTERNAL_ERROR.name());
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, throwable);
            if (listener != null) {
                MainThreadExecutor.execute(this::notifyInternalErrorOnLoad);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        try {
            int errorCode = error.getCode();
            AdError adError = AdmobUtils.fromErrorCode(errorCode);
            // The tracker gets the raw network code, while the listener gets the mapped AdError.
            tracker.track("OF", "re", errorCode);
            Logger.debug(adError.name());
            if (listener != null) {
                // The lambda captures adError, so the listener sees the value mapped here.
                MainThreadExecutor.execute(() -> notifyFailedToLoad(adError));
            }
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
            // If mapping or tracking throws, the listener still hears INTERNAL_ERROR instead of no
            // result.
            if (listener != null) {
                MainThreadExecutor.execute(this::notifyInternalErrorOnException);
            }
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // Replaces any earlier listener; callbacks read the field when they run, so the newest
        // listener gets them.
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        Logger.check(context instanceof Activity, "Context must be activity!");
        // Tracked before the loaded check, so a show attempt is recorded even when nothing is
        // loaded.
        tracker.track("SC");
        if (interstitialAd == null) {
            sendFailToShowEvent("not loaded");
        } else {
            // The callback is attached before show so that events raised during show reach it.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    try {
                        Logger.trace();
                        tracker.track("OC");
                        if (listener != null) {
                            // Here this is the anonymous callback, so the method reference points
                            // at its own notifyClosed.
                            MainThreadExecutor.execute(this::notifyClosed);
                        }
                    } catch (Throwable th) {
                        Logger.error("error: ", th);
                        CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                    // The show error code goes through the same mapping as load errors, only to
                    // build the tracked text; the listener always gets SHOW_FAILED.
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
            // The cast throws ClassCastException for a non-Activity context; with no catch in
            // showAd, it reaches the caller before interstitialAd is cleared.
            interstitialAd.show((Activity) context);
            // A one-time ad: the next show needs a new load.
            interstitialAd = null;
        }
    }

    /**
     * The loaded ad replaces any previous one. It is cleared when shown.
     */
    @Override
    public void onAdLoaded(InterstitialAd ad) {
        try {
            Logger.trace();
            // Stored before the listener is told, so a showAd made from onLoaded finds the ad.
            interstitialAd = ad;
            tracker.track("OL");
            if (listener != null) {
                MainThreadExecutor.execute(this::notifyLoaded);
            }
        } catch (Throwable th) {
            Logger.error("error: ", th);
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }

    /**
     * Called from the lambda in onAdFailedToLoad with the already mapped error.
     */
    private void notifyFailedToLoad(AdError adError) {
        try {
            listener.onFailedToLoad(adError);
        } catch (Throwable th) {
            CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, th);
        }
    }
}
