package com.melravo.sdk.mediation;

/**
 * Hears every change of an ad unit's state, for debugging.
 */
public interface AdsStateDebugger {
    void onStateChanged(String unitId, String state);
}
