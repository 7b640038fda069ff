/*
 * Forwards each AdsListener callback to native code through sendEventToCpp, with the callback's
 * name as the first argument. Most callbacks then pass placement, ad type name, info and source,
 * with any extra value as the last string.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public class JniAdsListener implements Proguard.Keep, AdsListener {

    /**
     * Declared native, so a native library providing it must be loaded before any callback fires,
     * or the call throws UnsatisfiedLinkError.
     */
    public native void sendEventToCpp(String event, String placementName, String adType, String info, String source, String details);

    @Override
    public void onClicked(String placement, AdType adType, String info, String source) {
        sendEventToCpp("onClicked", placement, adType.name(), info, source, "");
    }

    @Override
    public void onClosed(String placement, AdType adType, String info, String source, boolean isRewardedSuccessfully) {
        // The reward flag travels as "1" or "0".
        sendEventToCpp("onClosed", placement, adType.name(), info, source, isRewardedSuccessfully ? "1" : "0");
    }

    @Override
    public void onFailedToShow(String placement, AdType adType, String info, String source, AdError error) {
        // The error travels by enum name, such as "NO_FILL".
        sendEventToCpp("onFailedToShow", placement, adType.name(), info, source, error.name());
    }

    @Override
    public void onImpression(String placement, AdType adType, String info, String source) {
        sendEventToCpp("onImpression", placement, adType.name(), info, source, "");
    }

    @Override
    public void onOpened(String placement, AdType adType, String info, String source) {
        sendEventToCpp("onOpened", placement, adType.name(), info, source, "");
    }

    @Override
    public void onRewardedVideoCompleted(String placement, String info, String source) {
        // With no ad type, the arguments shift: info fills the adType slot and source fills the
        // info slot, leaving the last two empty.
        sendEventToCpp("onRewardedVideoCompleted", placement, info, source, "", "");
    }

    @Override
    public void onStateChanged(String placement, AdType adType, AdState state, String source) {
        // The state name goes in the info slot.
        sendEventToCpp("onStateChanged", placement, adType.name(), state.name(), source, "");
    }
}
