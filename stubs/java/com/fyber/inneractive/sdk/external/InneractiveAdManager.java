// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

/**
 * Entry point of the SDK: initialization with the app id, the GDPR consent and the version.
 */
public final class InneractiveAdManager {
    private static volatile String appId;
    private static volatile Boolean gdprConsent;

    private InneractiveAdManager() {
    }

    /** Initializes the SDK for the app id; initialization always succeeds. */
    public static void initialize(Context context, String appId) {
        InneractiveAdManager.appId = appId;
    }

    public static boolean wasInitialized() {
        return appId != null;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    /** The consent last set, or null when none was set. */
    public static Boolean getGdprConsent() {
        return gdprConsent;
    }

    public static String getVersion() {
        return "8.2.4";
    }
}
