// Stand-in for the Google Mobile Ads SDK (AdMob / Google Ad Manager), written for this project with
// only the members the providers call.
package com.google.android.gms.ads;

/**
 * Receives the outcome of a full-screen ad load.
 */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
