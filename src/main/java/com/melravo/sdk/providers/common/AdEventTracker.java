package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.EventTracker;
import com.melravo.sdk.mediation.EventsSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a provider's events in the ad network context: each event carries the network, ad type,
 * app id, unit id and SDK version, then the caller's key-value pairs.
 */
public class AdEventTracker {
    private final Object[] context;

    public AdEventTracker(AdNetworkType network, AdType adType, String appId, String adUnitId, String sdkVersion) {
        this.context = new Object[]{"c", EventsSender.EventContext.AD_NETWORK.getShortId(), "an", network.getShortId(),
                "at", adType.getShortId(), "ai", appId, "aui", adUnitId, "sv", sdkVersion};
    }

    public void track(String eventName, Object... keyValuePairs) {
        List<Object> pairs = new ArrayList<>(Arrays.asList(context));
        pairs.addAll(Arrays.asList(keyValuePairs));
        EventTracker.getInstance().send(new EventsSender.EventData(eventName, pairs.toArray()));
    }

    public void trackEvent(String eventName, Object... keyValuePairs) {
        track(eventName, keyValuePairs);
    }
}
