// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.sdk;

/**
 * Entry point of the SDK: start with the asset key, and the SDK version.
 */
public final class Ogury {
    private static volatile OguryConfiguration configuration;

    private Ogury() {
    }

    /** Starts the SDK; a start always succeeds. */
    public static void start(OguryConfiguration oguryConfiguration) {
        configuration = oguryConfiguration;
    }

    /** The configuration of the last start, or null before any start. */
    public static OguryConfiguration getConfiguration() {
        return configuration;
    }

    public static String getSdkVersion() {
        return "5.6.0";
    }
}
