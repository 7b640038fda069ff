package com.hyprmx.android.sdk.consent;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public enum ConsentStatus {
    CONSENT_STATUS_UNKNOWN,
    CONSENT_GIVEN,
    CONSENT_DECLINED
}
