package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public interface RewardedPlacementListener {
    void onAdAvailable(Placement placement);

    void onAdNotAvailable(Placement placement);

    void onAdExpired(Placement placement);

    void onAdStarted(Placement placement);

    void onAdRewarded(Placement placement, String rewardName, int rewardValue);

    void onAdClosed(Placement placement, boolean finished);

    void onAdDisplayError(Placement placement, HyprMXErrors hyprMXError);
}
