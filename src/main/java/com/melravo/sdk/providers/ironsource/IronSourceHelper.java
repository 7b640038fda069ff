/*
 * Connects the IronSource demand-only SDK to this SDK's ad listeners through one shared instance.
 * Providers call initialize once. Then loadAd stores the provider's listener under the request key
 * and starts an IronSource load. IronSource then calls the rewarded-video or interstitial
 * callbacks here with an instance id, and each callback rebuilds the key from its ad type and that
 * id to find and notify the stored listener. isAdReady and showAd check and display the loaded ad,
 * and IronSource errors become AdError values plus a "code:message" detail string.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtils;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceHelper implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {

    /**
     * Created eagerly, so getInstance never returns null, and every provider shares this one
     * listener map and init flag.
     */
    private static IronSourceHelper instance = new IronSourceHelper();
    /**
     * Set by the first initialize call. loadAd and showAd refuse to reach IronSource while it is
     * false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private Context context;
    /**
     * Keyed by AdRequestKey strings. A later loadAd with the same key replaces the earlier
     * listener, and nothing here removes entries, so callbacks for a key reach whichever listener
     * loaded it last.
     */
    private Map<String, IronSourceExtendedAdListener> listeners = new ConcurrentHashMap<>();

    private IronSourceHelper() {
    }

    public static IronSourceHelper getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    /**
     * getAndSet lets only one caller run the setup body, even under concurrent calls. That body
     * registers this object as both demand-only listeners before starting the SDK for rewarded
     * video and interstitial units. Later calls only assert, by reference, that the same context
     * is passed again.
     */
    public void initialize(Context context, String appKey) {
        if (!initialized.getAndSet(true)) {
            this.context = context;
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.setISDemandOnlyInterstitialListener(this);
            // The mediation type string ends with this SDK's own version as returned by Pam.
            IronSource.setMediationType("pam100SDK" + Pam.getPamSdkVersion());
            IronSource.initISDemandOnly(context, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
        } else {
            Logger.assertTrue(context == this.context, "different context: " + context + " != " + this.context);
        }
    }

    /**
     * Each callback builds its key from its own fixed ad type and the instance id IronSource
     * reports. A callback with no listener under that key is dropped without any log.
     */
    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            // The generic name "IronSource" is passed here. The interstitial provider drops it and
            // forwards its own fixed name instead.
            listener.onLoaded("IronSource");
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        final IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            // Details join error code and message with a colon, so code 520 with message "x" gives
            // "520:x". The AdError comes from toAdError.
            listener.onFailedToLoad(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            // Opening is also counted as the impression, so listeners get onOpened immediately
            // followed by onImpression.
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        final IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onFailedToShow(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            // IronSource passes no reward data to this callback, so listeners always receive
            // Reward.EMPTY_REWARD.
            listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
        }
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.REWARDED_VIDEO, instanceId));
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        final IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onFailedToLoad(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onLoaded("IronSource");
        }
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        final IronSourceExtendedAdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onFailedToShow(toAdError(ironSourceError), ironSourceError.getErrorCode() + ":" + ironSourceError.getErrorMessage());
        }
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        final AdListener listener = listeners.get(AdRequestKey.keyFor(AdType.INTERSTITIAL, instanceId));
        if (listener != null) {
            listener.onClicked();
        }
    }

    // ---- helpers

    synchronized void showAd(AdRequestKey request) {
        // Synchronized, like isAdReady, on the shared instance. Before initialize, the failure
        // goes to the listener stored under the request key, if there is one, as INVALID_REQUEST
        // with detail "not initialized". Otherwise the show is issued for the request's type, and
        // its outcome arrives later through the opened or show-failed callbacks.
        if (!initialized.get()) {
            Logger.error("Not initialized");
            Logger.warn("load called without calling init first! aborting.");
            final IronSourceExtendedAdListener listener = listeners.get(request.getKey());
            if (listener != null) {
                listener.onFailedToShow(AdError.INVALID_REQUEST, "not initialized");
            }
            return;
        }

        switch (request.getAdType()) {
            case REWARDED_VIDEO:
                IronSource.showISDemandOnlyRewardedVideo(request.getInstanceId());
                break;
            case INTERSTITIAL:
                IronSource.showISDemandOnlyInterstitial(request.getInstanceId());
                break;
        }
    }

    /**
     * Expects an Activity, since the cast below relies on it. Before initialize, the given
     * listener is failed directly with INVALID_REQUEST and nothing is registered. A null adm
     * selects a plain load, and a non-null adm selects the load-with-markup variant.
     */
    void loadAd(Context context, AdRequestKey request, IronSourceExtendedAdListener listener, String adm) {
        Logger.assertTrue(context instanceof Activity, "Context must be activity!");
        if (!initialized.get()) {
            Logger.error("Not initialized");
            Logger.warn("load called without calling init first! aborting.");
            listener.onFailedToLoad(AdError.INVALID_REQUEST, "not initialized");
            return;
        }

        Activity activity = (Activity) context;
        Pam.PrivacyConsent privacyConsent = Pam.getPrivacyConsent();
        // Consent is refreshed on every load. NON_RESTRICTED gives consent true and do_not_sell
        // "false". RESTRICTED gives consent false and do_not_sell "true". Any other value gives
        // consent false and do_not_sell "false".
        IronSource.setConsent(privacyConsent == Pam.PrivacyConsent.NON_RESTRICTED);
        IronSource.setMetaData("do_not_sell", String.valueOf(privacyConsent == Pam.PrivacyConsent.RESTRICTED));

        // Registered before the load starts, so any load callback for this key can already find
        // the listener.
        listeners.put(request.getKey(), listener);
        switch (request.getAdType()) {
            case REWARDED_VIDEO:
                if (adm == null) {
                    IronSource.loadISDemandOnlyRewardedVideo(activity, request.getInstanceId());
                } else {
                    IronSource.loadISDemandOnlyRewardedVideoWithAdm(activity, request.getInstanceId(), adm);
                }
                break;
            case INTERSTITIAL:
                if (adm == null) {
                    IronSource.loadISDemandOnlyInterstitial(activity, request.getInstanceId());
                } else {
                    IronSource.loadISDemandOnlyInterstitialWithAdm(activity, request.getInstanceId(), adm);
                }
                break;
        }
    }

    /**
     * Only asks IronSource about this instance id, and needs no init check. Types other than the
     * two handled throw IllegalStateException.
     */
    synchronized boolean isAdReady(AdRequestKey request) {
        switch (request.getAdType()) {
            case REWARDED_VIDEO:
                return IronSource.isISDemandOnlyRewardedVideoAvailable(request.getInstanceId());
            case INTERSTITIAL:
                return IronSource.isISDemandOnlyInterstitialReady(request.getInstanceId());
            default:
                throw new IllegalStateException("no such type: " + request.getAdType());
        }
    }

    /**
     * Blocks the calling thread, polling once per second until IronSource returns a token or 3000
     * ms have passed. With no token, calls at about 0, 1000 and 2000 ms each sleep one second, the
     * loop ends near 3000 ms and null is returned. A token on the first try returns at once with
     * no sleep.
     */
    static String fetchBiddingToken() {
        long start = System.currentTimeMillis();
        String token;
        long ms;
        do {
            token = IronSource.getISDemandOnlyBiddingData();
            if (token == null) {
                ThreadUtils.sleep(1000L);
            }
            ms = System.currentTimeMillis() - start;
        } while (token == null && ms < 3000L);
        Logger.debug("Bidding token " + (token != null ? "AVAILABLE" : "UNAVAILABLE") + " after " + ms + "ms");
        return token;
    }

    public interface IronSourceExtendedAdListener extends AdListener {
        void onFailedToLoad(AdError error, String details);

        void onFailedToShow(AdError error, String details);
    }

    /**
     * A null error maps to INTERNAL_ERROR, and any code not listed maps to UNKNOWN. For example,
     * code 1022 gives SHOW_FAILED and code 508 gives INVALID_REQUEST.
     */
    private static AdError toAdError(IronSourceError error) {
        if (error == null) {
            return AdError.INTERNAL_ERROR;
        }
        switch (error.getErrorCode()) {
            case 520:
                return AdError.NETWORK_ERROR;
            case 1039:
            case 1022:
            case 1023:
                return AdError.SHOW_FAILED;
            case 502:
            case 510:
                return AdError.INTERNAL_ERROR;
            case 501:
            case 505:
            case 506:
            case 508:
                return AdError.INVALID_REQUEST;
            case IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW:
                return AdError.NO_FILL;
            default:
                return AdError.UNKNOWN;
        }
    }

    // The instance id is the third colon-separated part.
    public static String parseInstanceId(String adUnitId) {
        // split drops trailing empty parts, so an id with fewer than three parts throws
        // ArrayIndexOutOfBoundsException. For example, "a:b:c:d" gives "c".
        return adUnitId.split(":")[2];
    }
}
