package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * The ad formats the SDK mediates; the short id goes into events.
 */
public enum AdType implements Proguard.Keep {
    INTERSTITIAL("I"),
    REWARDED_VIDEO("R");

    private final String shortId;

    AdType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
