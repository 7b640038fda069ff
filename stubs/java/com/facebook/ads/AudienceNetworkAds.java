// Stand-in for the Meta Audience Network SDK, written for this project with only the members the
// providers call.
package com.facebook.ads;

import android.content.Context;

/**
 * SDK initialisation; it always succeeds.
 */
public class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
