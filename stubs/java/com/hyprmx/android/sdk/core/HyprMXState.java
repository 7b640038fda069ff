package com.hyprmx.android.sdk.core;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public enum HyprMXState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_COMPLETE,
    INITIALIZATION_FAILED
}
