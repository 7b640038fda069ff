// Stand-in for the Google Mobile Ads SDK (AdMob / Google Ad Manager), written for this project with
// only the members the providers call.
package com.google.android.gms.ads.rewarded;

/**
 * The reward granted for watching a rewarded ad.
 */
public interface RewardItem {
    int getAmount();

    String getType();
}
