// Stand-in for the Google Mobile Ads SDK (AdMob / Google Ad Manager), written for this project with
// only the members the providers call.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * SDK entry point: initialisation, version and the global request configuration.
 */
public class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /**
     * Initialisation always succeeds; there is nothing to set up.
     */
    public static void initialize(Context context) {
    }

    public static String getVersionString() {
        return "23.0.0";
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
