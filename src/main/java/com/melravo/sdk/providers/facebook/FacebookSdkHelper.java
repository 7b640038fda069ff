/*
 * Wraps the Audience Network SDK. initialize registers Pam's test devices for the FAN network
 * before starting the SDK, and toAdError turns the SDK's error codes into the mediation's own
 * errors.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BuildConfig;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.Pam;

import java.util.Arrays;

/**
 * Shared Audience Network calls of the interstitial and rewarded providers.
 */
public final class FacebookSdkHelper {

    private FacebookSdkHelper() {
    }

    public static String getVersion() {
        // VERSION_NAME is a compile-time constant, so it is inlined and gives the SDK version
        // compiled against.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Adds the Audience Network test devices, then initialises the SDK once per process.
     */
    public static synchronized void initialize(Context context) {
        // This runs on every call, even when the SDK is already initialized, so test devices set
        // after the first call are still passed on.
        AdSettings.addTestDevices(Arrays.asList(Pam.getProviderTestDevices(AdNetworkType.FAN)));
        // The isInitialized check together with synchronized ensures that two providers calling at
        // once start the SDK only once.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context);
        }
    }

    /**
     * Maps the SDK's error codes (com.facebook.ads.AdError.*_CODE) to mediation errors.
     */
    public static AdError toAdError(int errorCode) {
        switch (errorCode) {
            case com.facebook.ads.AdError.NETWORK_ERROR_CODE:
                return AdError.NETWORK_ERROR;
            case com.facebook.ads.AdError.NO_FILL_ERROR_CODE:
                return AdError.NO_FILL;
            case com.facebook.ads.AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                return AdError.LOAD_TOO_FREQUENTLY;
            case com.facebook.ads.AdError.SERVER_ERROR_CODE:
                return AdError.SERVER_ERROR;
            case com.facebook.ads.AdError.INTERNAL_ERROR_CODE:
                return AdError.INTERNAL_ERROR;
            default:
                // Any code not listed above maps to UNKNOWN.
                return AdError.UNKNOWN;
        }
    }
}
