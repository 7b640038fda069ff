package com.ironsource.mediationsdk.utils;

/**
 * Stand-in for ironSource's SDK, written for this project with only the members the providers call.
 */
public final class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "7.9.0";
    }
}
