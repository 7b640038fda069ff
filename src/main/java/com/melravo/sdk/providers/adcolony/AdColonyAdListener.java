package com.melravo.sdk.providers.adcolony;

import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;

/**
 * Listener of one interstitial request. Besides the SDK's callbacks, AdColonySdkHelper tells it
 * when the request could not be made, and the rewards of its zone (the SDK has one reward
 * listener for all zones).
 */
public abstract class AdColonyAdListener extends AdColonyInterstitialListener {

    abstract void handleLoadError(String details);

    abstract void handleReward(AdColonyReward adColonyReward);
}
