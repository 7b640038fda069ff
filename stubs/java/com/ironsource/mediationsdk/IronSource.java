/*
 * Mimics ironSource's demand-only API with static state. A load posts to the main looper, adds the
 * instance id to that unit's set and calls the listener set for that unit. A show removes the id
 * again, so each load serves a single show.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for ironSource's SDK, written for this project with only the members the providers call.
 */
public final class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL
    }

    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile String mediationType;
    private static volatile Boolean consent;
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();
    /** Instance ids with a loaded, not yet shown ad, one set per ad unit. */
    private static final Set<String> loadedRewardedVideos = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> loadedInterstitials = Collections.synchronizedSet(new HashSet<String>());

    private IronSource() {
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setMediationType(String type) {
        mediationType = type;
    }

    public static String getMediationType() {
        return mediationType;
    }

    /** Demand-only init has no callback of its own; here it always succeeds. */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
    }

    public static void setConsent(boolean consentGiven) {
        consent = consentGiven;
    }

    /** The last value given to setConsent, or null if it was never called. */
    public static Boolean getConsent() {
        return consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    /** The last value given to setMetaData for the key, such as "do_not_sell". */
    public static String getMetaData(String key) {
        return metaData.get(key);
    }

    public static String getISDemandOnlyBiddingData() {
        // Returns a fresh random token on each call, not bidding data from the SDK.
        return "token-" + UUID.randomUUID();
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        load(AD_UNIT.REWARDED_VIDEO, instanceId);
    }

    /**
     * The adm payload is ignored, so this load behaves exactly like loadISDemandOnlyRewardedVideo.
     */
    public static void loadISDemandOnlyRewardedVideoWithAdm(Activity activity, String instanceId, String adm) {
        load(AD_UNIT.REWARDED_VIDEO, instanceId);
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        load(AD_UNIT.INTERSTITIAL, instanceId);
    }

    public static void loadISDemandOnlyInterstitialWithAdm(Activity activity, String instanceId, String adm) {
        load(AD_UNIT.INTERSTITIAL, instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return loadedRewardedVideos.contains(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return loadedInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (!loadedRewardedVideos.remove(instanceId)) {
                listener.onRewardedVideoAdShowFailed(instanceId, noAds());
                return;
            }
            listener.onRewardedVideoAdOpened(instanceId);
            // The reward fires on every successful show, right after opened, with no playback in
            // between.
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (!loadedInterstitials.remove(instanceId)) {
                listener.onInterstitialAdShowFailed(instanceId, noAds());
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            listener.onInterstitialAdClosed(instanceId);
        });
    }

    /** An instance id containing "nofill" fails with 509; any other is loaded. */
    private static void load(final AD_UNIT adUnit, final String instanceId) {
        post(() -> {
            boolean noFill = instanceId.contains("nofill");
            if (adUnit == AD_UNIT.REWARDED_VIDEO) {
                if (noFill) {
                    rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noAds());
                } else {
                    loadedRewardedVideos.add(instanceId);
                    rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
                }
            } else if (noFill) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noAds());
            } else {
                loadedInterstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    private static IronSourceError noAds() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
