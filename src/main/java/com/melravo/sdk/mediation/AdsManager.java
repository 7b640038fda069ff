/*
 * Keeps a static, process-wide registry of ads keyed by Placement (name plus ad type), creating
 * one PlacementAd on a placement's first load and reusing it afterwards. Each PlacementAd gets an
 * AdListener bound to its placement that forwards every callback to a notify method, which logs an
 * event and fans out to the registered AdsListeners. The single optional video ads listener also
 * hears opened, closed, failed-to-show and rewarded-completed. Availability is tracked apart in
 * adStates, changes only on load or loss, and is announced only on real change. Show and readiness
 * look up the same map, so a placement must be loaded before it can be shown.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.HandledExceptionReporter;
import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class AdsManager {

    /**
     * One optional extra listener; setVideoAdsListener replaces it rather than adding, and null
     * turns it off.
     */
    private static com.melravo.sdk.infra_video_ads.VideoAdsServiceListener videoAdsListener;

    /**
     * Entries are only ever added in this class, so a PlacementAd lives as long as the process
     * once created. The HashMap has no synchronization of its own.
     */
    private static Map<Placement, PlacementAd> placementAds = new HashMap<>(2);

    /**
     * Copy-on-write, so each notify loop walks a snapshot and a listener added during a callback
     * does not disturb it.
     */
    private static List<AdsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the last state announced per placement; a placement has no entry until its first load
     * or its first loss of availability.
     */
    private static Map<Placement, AdState> adStates = new HashMap<>(2);

    // A placement name may only be used with one ad type.
    private static void checkNoConflictingAdType(Placement placement) {
        // Picks the other of the two ad types, so for ("home", INTERSTITIAL) it asserts that
        // ("home", REWARDED_VIDEO) is not registered, and the reverse.
        AdType otherAdType = AdType.INTERSTITIAL;
        if (placement.adType == otherAdType) {
            otherAdType = AdType.REWARDED_VIDEO;
        }
        com.melravo.sdk.common.SdkLogger.assertTrueWithMessage(!placementAds.containsKey(new Placement(placement.placementName, otherAdType)), "Placement already exists, but with a different ad type! aborting.");
    }

    private static void notifyClicked(Placement placement) {
        // An exception from any listener is reported as handled and ends the loop, so listeners
        // after it miss the event.
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onClicked", "placement", placement.placementName);
            for (AdsListener adsListener : listeners) {
                adsListener.onClicked(placement.placementName, placement.adType);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    /**
     * Unlike most notify methods here, this one has no try/catch, so an exception from a listener
     * reaches whoever invoked the onClosed callback.
     */
    private static void notifyClosed(Placement placement) {
        com.melravo.sdk.common.SdkLogger.trace(placement.toString());
        com.melravo.sdk.common.SdkLogger.logEvent("onClosed", "placement", placement.placementName);
        // Copied to a local so that clearing the field between the null check and the call cannot
        // cause a NullPointerException.
        com.melravo.sdk.infra_video_ads.VideoAdsServiceListener videoAdsServiceListener = videoAdsListener;
        if (videoAdsServiceListener != null) {
            videoAdsServiceListener.onClosed(placement.placementName);
        }
        for (AdsListener adsListener : listeners) {
            adsListener.onClosed(placement.placementName, placement.adType);
        }
    }

    private static void notifyImpression(Placement placement) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onImpression", "placement", placement.placementName);
            for (AdsListener adsListener : listeners) {
                adsListener.onImpression(placement.placementName, placement.adType);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    private static void notifyNoLongerAvailable(Placement placement) {
        com.melravo.sdk.common.SdkLogger.trace(placement.toString());
        // No other event is sent; setAdState announces a change only if the placement was not
        // already UNAVAILABLE.
        setAdState(placement, AdState.UNAVAILABLE);
    }

    private static void notifyOpened(Placement placement) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onOpened", "placement", placement.placementName);
            // The video ads listener runs before the AdsListeners, so an exception from it skips
            // all of them.
            if (videoAdsListener != null) {
                videoAdsListener.onOpened(placement.placementName);
            }
            for (AdsListener adsListener : listeners) {
                adsListener.onOpened(placement.placementName, placement.adType);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    /**
     * Every refusal reports INVALID_REQUEST through notifyFailedToShow. Loading is checked before
     * readiness, so an ad that is reloading is refused even if it could also report ready. On
     * success the later events arrive through the placement's AdListener.
     */
    private static void show(@NonNull Placement placement) {
        PlacementAd placementAd = placementAds.get(placement);
        if (placementAd == null) {
            com.melravo.sdk.common.SdkLogger.error("called, but unknown ad: " + placement.placementName);
            notifyFailedToShow(placement, AdError.INVALID_REQUEST);
        } else if (placementAd.isLoading()) {
            com.melravo.sdk.common.SdkLogger.error("called but still loading: " + placement.placementName);
            notifyFailedToShow(placement, AdError.INVALID_REQUEST);
        } else if (placementAd.isReady()) {
            placementAd.showAd();
        } else {
            com.melravo.sdk.common.SdkLogger.error("called but not ready: " + placement.placementName);
            notifyFailedToShow(placement, AdError.INVALID_REQUEST);
        }
    }

    /**
     * A failed load leaves adStates untouched, so a placement keeps whatever state it had before.
     */
    private static void notifyFailedToLoad(Placement placement, AdError adError) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onFailedToLoad", "placement", placement.placementName, "error", adError.name());
            for (AdsListener adsListener : listeners) {
                adsListener.onFailedToLoad(placement.placementName, placement.adType, adError);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    private static void notifyFailedToShow(Placement placement, AdError adError) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onFailedToShow", "placement", placement.placementName, "error", adError.name());
            if (videoAdsListener != null) {
                videoAdsListener.onFailedToShow(placement.placementName);
            }
            for (AdsListener adsListener : listeners) {
                adsListener.onFailedToShow(placement.placementName, placement.adType, adError);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    static void loadRewardedVideo(@NonNull Activity activity, @NonNull String placementName, boolean isMediation) {
        com.melravo.sdk.common.SdkLogger.trace(placementName);
        loadAd(activity, new Placement(placementName, AdType.REWARDED_VIDEO), isMediation);
    }

    static void setVideoAdsListener(@Nullable com.melravo.sdk.infra_video_ads.VideoAdsServiceListener videoAdsListener) {
        AdsManager.videoAdsListener = videoAdsListener;
    }

    static void loadInterstitial(@NonNull Activity activity, @NonNull String placementName, boolean isMediation) {
        com.melravo.sdk.common.SdkLogger.trace(placementName);
        loadAd(activity, new Placement(placementName, AdType.INTERSTITIAL), isMediation);
    }

    static void showRewardedVideo(@NonNull String placementName) {
        com.melravo.sdk.common.SdkLogger.trace(placementName);
        show(new Placement(placementName, AdType.REWARDED_VIDEO));
    }

    /**
     * The conflict check runs before lookup, so a name already used with the other ad type fails
     * the assertion before anything is created. The Activity is used only when the PlacementAd is
     * first built; later calls pass one that is ignored.
     */
    private static void loadAd(@NonNull Activity activity, @NonNull final Placement placement, boolean isMediation) {
        checkNoConflictingAdType(placement);
        PlacementAd placementAd = placementAds.get(placement);
        if (placementAd == null) {
            placementAd = new PlacementAd(activity, placement.placementName, placement.adType);
            placementAds.put(placement, placementAd);
            // The listener captures this placement, so every callback from this PlacementAd is
            // tied to the key it is stored under. It is attached only on creation, never again.
            placementAd.setListener(new AdListener() {
                @Override
                public void onClicked() {
                    AdsManager.notifyClicked(placement);
                }

                @Override
                public void onClosed() {
                    AdsManager.notifyClosed(placement);
                }

                @Override
                public void onFailedToLoad(AdError error) {
                    AdsManager.notifyFailedToLoad(placement, error);
                }

                @Override
                public void onFailedToShow(AdError error) {
                    AdsManager.notifyFailedToShow(placement, error);
                }

                @Override
                public void onImpression() {
                    AdsManager.notifyImpression(placement);
                }

                @Override
                public void onLoaded(String loadedProviderName) {
                    AdsManager.notifyLoaded(placement, loadedProviderName);
                }

                @Override
                public void onNoLongerAvailable() {
                    AdsManager.notifyNoLongerAvailable(placement);
                }

                @Override
                public void onOpened() {
                    AdsManager.notifyOpened(placement);
                }

                @Override
                public void onRewardedVideoCompleted(Reward reward) {
                    AdsManager.notifyRewardedVideoCompleted(placement, reward);
                }
            });
        }
        // Runs for new and existing ads alike, so every call starts a load on the same instance.
        placementAd.loadAd(isMediation);
    }

    private static void notifyRewardedVideoCompleted(Placement placement, Reward reward) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            // The reward is logged through toString before any listener runs, so a null reward
            // throws here, is reported as handled, and no listener hears the completion.
            com.melravo.sdk.common.SdkLogger.logEvent("onRewardedVideoCompleted", "placement", placement.placementName, "reward", reward.toString());
            if (videoAdsListener != null) {
                videoAdsListener.onRewardedVideoCompleted(placement.placementName);
            }
            for (AdsListener adsListener : listeners) {
                adsListener.onRewardedVideoCompleted(placement.placementName, reward);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    private static void notifyLoaded(Placement placement, String loadedProviderName) {
        try {
            com.melravo.sdk.common.SdkLogger.trace(placement.toString());
            com.melravo.sdk.common.SdkLogger.logEvent("onLoaded", "placement", placement.placementName, "loadedProviderName", loadedProviderName);
            // The state is set before onLoaded goes out, so onStateChanged fires first, and only
            // when the placement was not already AVAILABLE.
            setAdState(placement, AdState.AVAILABLE);
            for (AdsListener adsListener : listeners) {
                adsListener.onLoaded(placement.placementName, placement.adType, loadedProviderName);
            }
        } catch (Throwable throwable) {
            HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    static void showInterstitial(@NonNull String placementName) {
        com.melravo.sdk.common.SdkLogger.trace(placementName);
        show(new Placement(placementName, AdType.INTERSTITIAL));
    }

    /**
     * An unknown placement reads as not ready rather than as an error, and no event is sent.
     */
    static boolean isAdReady(@NonNull AdType type, @NonNull String placementName) {
        PlacementAd placementAd = placementAds.get(new Placement(placementName, type));
        if (placementAd == null) {
            return false;
        }
        return placementAd.isReady();
    }

    private static void setAdState(Placement placement, AdState state) {
        // put returns the previous state, and enum identity makes != a real comparison; a missing
        // previous entry (null) counts as a change. A listener is told only when the state
        // actually changes.
        if (adStates.put(placement, state) != state) {
            com.melravo.sdk.common.SdkLogger.logEvent("onStateChanged", "placement", placement.placementName, "adType", placement.adType.toString(), "newState", state.name());
            for (AdsListener adsListener : listeners) {
                if (adsListener != null) {
                    // Each listener is guarded separately, so, unlike the notify loops, one
                    // failing listener does not stop the rest.
                    try {
                        adsListener.onStateChanged(placement.placementName, placement.adType, state);
                    } catch (Throwable throwable) {
                        HandledExceptionReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                    }
                }
            }
        }
    }

    /**
     * No duplicate check: a listener added twice receives every event twice.
     */
    static void addListener(@NonNull AdsListener listener) {
        listeners.add(listener);
    }

    /**
     * Used as the key of both maps, with equals and hashCode over the same two fields; its fields
     * must not change after it is stored, or its entry can no longer be found.
     */
    public static class Placement implements Proguard.Keep {
        AdType adType;
        String placementName;

        Placement(String placementName, AdType adType) {
            this.placementName = placementName;
            this.adType = adType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Exact class comparison, so an instance of a subclass never equals a Placement.
            if (o == null || Placement.class != o.getClass()) {
                return false;
            }
            Placement placement = (Placement) o;
            String name = this.placementName;
            if (name == null ? placement.placementName != null : !name.equals(placement.placementName)) {
                return false;
            }
            return this.adType == placement.adType;
        }

        @Override
        public int hashCode() {
            String name = this.placementName;
            // A null field contributes 0, so the result is 31 * hash(name) + hash(adType), and a
            // placement with both fields null hashes to 0.
            int result = name != null ? name.hashCode() : 0;
            AdType adType = this.adType;
            return result * 31 + (adType != null ? adType.hashCode() : 0);
        }

        @Override
        @NonNull
        public String toString() {
            return "Placement{placementName='" + this.placementName + "', adType=" + this.adType + '}';
        }
    }
}
