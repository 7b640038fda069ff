package com.vungle.warren;

/**
 * Stand-in for Vungle's SDK, written for this project with only the members the providers call.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "6.12.1";
}
