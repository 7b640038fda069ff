/*
 * Callbacks for an ad's life, each tagged with placement, info and source strings. JniAdsListener
 * forwards them to native code.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public interface AdsListener extends Proguard.Keep {
    void onClicked(String placement, AdType adType, String info, String source);

    /**
     * rewardGranted tells whether the shown ad earned its reward.
     */
    void onClosed(String placement, AdType adType, String info, String source, boolean rewardGranted);

    void onFailedToShow(String placement, AdType adType, String info, String source, AdError error);

    void onImpression(String placement, AdType adType, String info, String source);

    void onOpened(String placement, AdType adType, String info, String source);

    /**
     * Unlike the other callbacks, this one carries no ad type.
     */
    void onRewardedVideoCompleted(String placement, String info, String source);

    void onStateChanged(String placement, AdType adType, AdState state, String source);
}
