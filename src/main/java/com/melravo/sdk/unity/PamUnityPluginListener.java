package com.melravo.sdk.unity;

import com.melravo.sdk.common.Proguard;

/**
 * Callback contract for Unity. Every enum value arrives as its name() string, and adTag is the
 * value passed to the show and isReady calls.
 */
public interface PamUnityPluginListener extends Proguard.Keep
{
    void onClicked(String product, String adType, String adTag, String adid);

    void onClosed(String product, String adType, String adTag, String adid, boolean finishedWatching);

    void onFailedToShow(String product, String adType, String adTag, String adid, String error);

    void onImpression(String product, String adType, String adTag, String adid);

    void onOpened(String product, String adType, String adTag, String adid);

    /**
     * Has no adType argument, because it is only raised for rewarded videos.
     */
    void onRewardedVideoCompleted(String product, String adTag, String adid);

    void onStatusChange(String product, String adType, String state, String adid);
}
