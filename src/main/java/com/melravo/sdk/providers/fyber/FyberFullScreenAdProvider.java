/*
 * Adapts one Fyber (Inneractive) full-screen ad spot to the mediation AdProvider contract. load
 * creates a fresh spot with a full-screen unit controller and requests an ad with this object as
 * request listener. On success, the selected controller gets this object as events and rewarded
 * listener, so later impression, click, dismiss, error and reward callbacks come back here. Each
 * callback records an event through eventTracker and, when a listener is set, posts the matching
 * AdListener call through MainThreadExecutor. showAd plays the spot the last load created.
 */
package com.melravo.sdk.providers.fyber;

import android.content.Context;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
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

public class FyberFullScreenAdProvider implements AdProvider, InneractiveAdSpot.RequestListener,
        InneractiveFullscreenAdEventsListener, InneractiveFullScreenAdRewardedListener, Proguard.KeepMethods {
    private final AdType adType;
    private final String appId;
    private final AppMediationSettings mediationSettings;
    private final String spotId;
    /**
     * Built with the network, ad type, app id, spot id and SDK version, so each tracked event is
     * tagged with them.
     */
    private final AdEventTracker eventTracker;

    /**
     * Null until the first load; showAd reports a failed show while it is null.
     */
    private InneractiveAdSpot spot;

    /**
     * Set by setListener; notify and callback paths post a listener call only when this is
     * non-null at the time they run.
     */
    private AdListener listener;

    /**
     * Initializes the Fyber SDK here only under the INIT_AD_NETWORKS_ON_CONSTRUCTION policy; load
     * handles INIT_AD_NETWORKS_ON_FIRST_LOAD, and under any other policy neither path here
     * initializes it.
     */
    public FyberFullScreenAdProvider(final ProviderConfig config) {
        this.adType = config.adType;
        this.appId = config.appId;
        this.spotId = config.adUnitId;
        this.mediationSettings = config.settings;
        this.eventTracker = new AdEventTracker(AdNetworkType.FYBER, adType, appId, spotId, getSdkVersion());
        if (mediationSettings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION) {
            SdkInitializer.initialize(config.context, appId);
        }
    }

    private static String name() {
        return FyberFullScreenAdProvider.class.getSimpleName();
    }

    /**
     * Runs on the main thread through MainThreadExecutor and wraps the listener call, so an
     * exception thrown by app code is recorded with CrashReporter instead of reaching the
     * executor; the other dispatch helpers below follow the same pattern.
     */
    private void dispatchInternalLoadError() {
        try {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void dispatchFailedToShow() {
        try {
            listener.onFailedToShow(AdError.SHOW_FAILED);
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void dispatchClicked() {
        try {
            listener.onClicked();
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void dispatchClosed() {
        try {
            listener.onClosed();
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * onOpened and onImpression are sent together in that order; because they share one try,
     * onImpression is skipped if onOpened throws.
     */
    private void dispatchOpened() {
        try {
            listener.onOpened();
            listener.onImpression();
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void dispatchLoaded() {
        try {
            listener.onLoaded(name());
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    private void dispatchRewarded(final Reward reward) {
        try {
            listener.onRewardedVideoCompleted(reward);
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * The error code is mapped when the task runs on the main thread, so an exception from the
     * mapping is caught here as well.
     */
    private void dispatchFailedToLoad(final InneractiveErrorCode errorCode) {
        try {
            listener.onFailedToLoad(fyberErrorToOctopusError(errorCode));
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Maps Inneractive load errors to AdError; for example CONNECTION_TIMEOUT falls through with
     * CANCELLED and CONNECTION_ERROR to NETWORK_ERROR, and a code with no case reaches the final
     * return as UNKNOWN.
     */
    private AdError fyberErrorToOctopusError(final InneractiveErrorCode errorCode) {
        switch (errorCode) {
            case LOAD_TIMEOUT:
                return AdError.TIMEOUT;
            case NO_FILL:
                return AdError.NO_FILL;
            case CANCELLED:
            case CONNECTION_TIMEOUT:
            case CONNECTION_ERROR:
                return AdError.NETWORK_ERROR;
            case SERVER_INVALID_RESPONSE:
                return AdError.SERVER_ERROR;
            case SERVER_INTERNAL_ERROR:
                return AdError.INTERNAL_ERROR;
            case SPOT_DISABLED:
                return AdError.DISABLED;
            case ERROR_CONFIGURATION_MISMATCH:
            case ERROR_CONFIGURATION_NO_SUCH_SPOT:
                return AdError.NOT_CONFIGURED;
        }
        return AdError.UNKNOWN;
    }

    @Override
    public String getName() {
        return "Fyber";
    }

    /**
     * Static so the constructor can pass it to AdEventTracker; reads the version straight from the
     * Fyber SDK.
     */
    public static String getSdkVersion() {
        return InneractiveAdManager.getVersion();
    }

    /**
     * Used for failures this class detects itself: the listener always receives INTERNAL_ERROR,
     * while the specific reason, such as INIT_TIMED_OUT or an exception message, goes only to the
     * tracked event.
     */
    private void notifyFailedToLoad(String reason) {
        try {
            eventTracker.track("OF", "re", reason);
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchInternalLoadError());
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Show failures from showAd and from the SDK's error-state callback both end here; the
     * listener gets SHOW_FAILED and the reason, prefixed with name(), goes to the tracked event.
     */
    private void notifyFailedToShow(String reason) {
        try {
            Logger.traceCall();
            eventTracker.track("OFS", "re", name() + ": " + reason);
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchFailedToShow());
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
    public void load(Context context, String biddingToken) {
        try {
            Logger.traceCall();

            eventTracker.track("LC");
            if (mediationSettings.getAdNetworksInitializationPolicy() == AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD) {
                SdkInitializer.initialize(context, appId);
            }

            // Checked after the optional first-load initialization; if the SDK still reports
            // itself uninitialized, the load fails at once with INIT_TIMED_OUT rather than
            // waiting.
            if (!InneractiveAdManager.wasInitialized()) {
                Logger.warn("Load called but not initialized. failing load.");
                notifyFailedToLoad("INIT_TIMED_OUT");
                return;
            }

            // Each load replaces the spot with a new one. showAd reads this field, so a load that
            // overlaps an earlier one makes it see only the newest spot.
            spot = InneractiveAdSpotManager.get().createSpot();
            // A full-screen controller must be attached before requestAd, because the success
            // callback and showAd both cast the spot's selected controller to this type.
            InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
            spot.addUnitController(controller);

            InneractiveAdRequest request = new InneractiveAdRequest(spotId);
            spot.setRequestListener(this);
            spot.requestAd(request);
        } catch (Throwable t) {
            // Any exception, including one thrown by an SDK call, is recorded and turned into an
            // INTERNAL_ERROR load failure.
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad("EXCEPTION:" + t.getMessage());
        }
    }

    @Override
    public void onAdClicked(final InneractiveAdSpot inneractiveAdSpot) {
        try {
            Logger.traceCall();

            eventTracker.track("OIC");
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchClicked());
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    @Override
    public void onAdDismissed(final InneractiveAdSpot inneractiveAdSpot) {
        try {

            Logger.traceCall();

            eventTracker.track("OC");
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchClosed());
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    /**
     * The listener only sees SHOW_FAILED; the display error's message is kept as the tracked
     * reason.
     */
    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        notifyFailedToShow(adDisplayError.getMessage());
    }

    /**
     * The impression callback is the single signal for both opened and impression, so two events
     * are tracked and dispatchOpened sends both listener calls.
     */
    @Override
    public void onAdImpression(final InneractiveAdSpot inneractiveAdSpot) {
        try {

            Logger.traceCall();

            eventTracker.track("OO");
            eventTracker.track("OI");
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchOpened());
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    /**
     * This callback carries no currency or amount, so the fixed Reward.EMPTY_REWARD is both
     * tracked and forwarded.
     */
    @Override
    public void onAdRewarded(final InneractiveAdSpot inneractiveAdSpot) {
        try {
            Logger.traceCall();

            Logger.check(adType == AdType.REWARDED_VIDEO);
            final Reward reward = Reward.EMPTY_REWARD;
            eventTracker.track("ORC", "rn", reward.getName(), "ra", reward.getAmount());
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchRewarded(reward));
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    /**
     * Browser and external-app notifications are neither tracked nor forwarded.
     */
    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot spot) {

    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot spot) {

    }

    /**
     * The raw Inneractive error name is tracked, while the listener receives the AdError mapped by
     * fyberErrorToOctopusError.
     */
    @Override
    public void onInneractiveFailedAdRequest(final InneractiveAdSpot inneractiveAdSpot, final InneractiveErrorCode inneractiveErrorCode) {
        try {

            Logger.traceCall();

            eventTracker.track("OF", "re", inneractiveErrorCode.name());
            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchFailedToLoad(inneractiveErrorCode));
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }

    }

    @Override
    public void onInneractiveSuccessfulAdRequest(final InneractiveAdSpot inneractiveAdSpot) {
        try {

            Logger.traceCall();

            eventTracker.track("OL");

            // The selected controller is the full-screen one attached in load; registering this
            // object on it only after a successful request routes the later display and reward
            // callbacks here. A failed cast or SDK exception turns the success into an
            // INTERNAL_ERROR load failure.
            InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) inneractiveAdSpot.getSelectedUnitController();
            controller.setRewardedListener(this);
            controller.setEventsListener(this);

            if (listener != null) {
                MainThreadExecutor.execute(() -> dispatchLoaded());
            }
        } catch (Throwable t) {
            Logger.error("error:", t);
            CrashReporter.getInstance().record(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad("EXCEPTION:" + t.getMessage());
        }

    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(final Context activityContext) {
        try {
            Logger.traceCall();

            eventTracker.track("SC");
            // Needs a spot from load that Fyber reports ready; before any load or after a failed
            // one, the caller gets a failed-show notification instead of an exception.
            if (spot != null && spot.isReady()) {
                InneractiveFullscreenUnitController fullscreenUnitController =
                        (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
                fullscreenUnitController.show(activityContext);
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable t) {
            Logger.error("error:", t);
            CrashReporter.getInstance().record(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            notifyFailedToShow("exception");
        }

    }

    /**
     * Releases nothing; the spot and listener fields stay as they are.
     */
    @Override
    public void destroy() {
        // no op
    }
}
