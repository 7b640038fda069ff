package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.Logger;

/**
 * Reads an ad network SDK's version from the static VERSION_NAME field of its BuildConfig class.
 */
public final class SdkVersionReader {

    private SdkVersionReader() {
    }

    /**
     * Returns the field's value, or null when the class has no readable VERSION_NAME; the version
     * only goes into tracked events, where null means unknown.
     */
    public static String readVersion(Class<?> buildConfigClass) {
        try {
            Object version = buildConfigClass.getField("VERSION_NAME").get(null);
            return version != null ? version.toString() : null;
        } catch (Throwable t) {
            Logger.warn("No VERSION_NAME in " + buildConfigClass + ": " + t);
            return null;
        }
    }
}
