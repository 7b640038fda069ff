// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.ed;

import com.ogury.core.OguryError;

/**
 * Callbacks of an opt-in (rewarded) video, called on the main thread.
 */
public interface OguryOptinVideoAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);

    void onAdRewarded(OguryReward reward);
}
