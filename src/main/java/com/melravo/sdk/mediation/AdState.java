package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Whether a placement can be shown now; the short id goes into events.
 */
public enum AdState implements Proguard.Keep {
    AVAILABLE("A"),
    UNAVAILABLE("U");

    private final String shortId;

    AdState(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
