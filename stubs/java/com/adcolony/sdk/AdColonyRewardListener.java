// Stand-in for AdColony's SDK, written for this project with only the members the providers
// call.
package com.adcolony.sdk;

/**
 * Told, on the main thread, the reward of each rewarded ad shown.
 */
public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
