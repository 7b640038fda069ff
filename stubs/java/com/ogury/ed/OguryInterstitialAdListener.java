// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.ed;

import com.ogury.core.OguryError;

/**
 * Callbacks of an interstitial, called on the main thread.
 */
public interface OguryInterstitialAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);
}
