package com.melravo.sdk.providers.ogury;

import android.content.Context;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryAdFormatErrorCode;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

/**
 * Starts the Ogury SDK once and maps its errors to mediation errors.
 */
public final class OguryHelper {
    private static boolean started = false;

    private OguryHelper() {
    }

    /**
     * Starts the SDK with the app id as its asset key on the first call; later calls do nothing.
     */
    public static synchronized void initialize(Context context, String appId) {
        if (started) {
            return;
        }
        Logger.debug("starting Ogury, asset key: " + appId);
        Ogury.start(new OguryConfiguration.Builder(context, appId).build());
        started = true;
    }

    /**
     * An expired ad becomes TIMEOUT, which the provider reports as no longer available.
     */
    public static AdError toAdError(OguryError error) {
        switch (error.getErrorCode()) {
            case OguryAdFormatErrorCode.NO_INTERNET_CONNECTION:
                return AdError.NETWORK_ERROR;
            case OguryAdFormatErrorCode.LOAD_FAILED:
                return AdError.INTERNAL_ERROR;
            case OguryAdFormatErrorCode.AD_DISABLED:
                return AdError.DISABLED;
            case OguryAdFormatErrorCode.PROFIG_NOT_SYNCED:
            case OguryAdFormatErrorCode.SDK_INIT_NOT_CALLED:
                return AdError.NOT_CONFIGURED;
            case OguryAdFormatErrorCode.AD_EXPIRED:
                return AdError.TIMEOUT;
            case OguryAdFormatErrorCode.AD_NOT_AVAILABLE:
                return AdError.NO_FILL;
            case OguryAdFormatErrorCode.ANOTHER_AD_ALREADY_DISPLAYED:
            case OguryAdFormatErrorCode.CANT_SHOW_ADS_IN_PRESENTATION_MODE:
            case OguryAdFormatErrorCode.ACTIVITY_IN_BACKGROUND:
            case OguryAdFormatErrorCode.AD_NOT_LOADED:
                return AdError.SHOW_FAILED;
            default:
                return AdError.UNKNOWN;
        }
    }
}
