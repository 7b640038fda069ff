// Stand-in for the Meta Audience Network SDK, written for this project with only the members the
// providers call.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.17.0";

    private BuildConfig() {
    }
}
