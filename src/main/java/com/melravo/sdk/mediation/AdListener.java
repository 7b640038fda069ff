package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Callbacks of one ad provider about its own ad.
 */
public interface AdListener extends Proguard.Keep {
    void onClicked();

    void onClosed();

    void onFailedToLoad(AdError adError);

    void onFailedToShow(AdError adError);

    void onImpression();

    void onLoaded(String providerName);

    void onNoLongerAvailable();

    void onOpened();

    void onRewardedVideoCompleted(Reward reward);
}
