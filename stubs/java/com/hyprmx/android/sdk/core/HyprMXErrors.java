package com.hyprmx.android.sdk.core;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public enum HyprMXErrors {
    DISPLAY_ERROR
}
