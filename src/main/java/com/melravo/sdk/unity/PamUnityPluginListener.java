package com.melravo.sdk.unity;

import com.melravo.sdk.common.Proguard;

/**
 * Callback contract for Unity. Every enum value arrives as its name() string, and placement is the
 * adTag passed to the show and isReady calls.
 */
public interface PamUnityPluginListener extends Proguard.Keep
{
    void onClicked(String placement, String adType, String info, String source);

    void onClosed(String placement, String adType, String info, String source, boolean finishedWatching);

    void onFailedToShow(String placement, String adType, String info, String source, String error);

    void onImpression(String placement, String adType, String info, String source);

    void onOpened(String placement, String adType, String info, String source);

    /**
     * Has no adType argument, because it is only raised for rewarded videos.
     */
    void onRewardedVideoCompleted(String placement, String info, String source);

    void onStatusChange(String placement, String adType, String state, String source);
}
