package com.melravo.sdk.providers.admob;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;

import java.util.Arrays;

/**
 * Shared AdMob / Google Ad Manager calls of the interstitial and rewarded providers.
 */
public final class AdmobUtils {

    private AdmobUtils() {
    }

    public static String getVersion() {
        return MobileAds.getVersionString();
    }

    public static void initialize(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * A request without mediation settings: only restricted consent is passed on.
     */
    public static AdRequest createRequest(Context context) {
        return createRequest(context, null);
    }

    /**
     * Applies the under-age tag and the AdMob test devices to the SDK's request configuration,
     * then builds the request. Restricted consent asks for non-personalized ads ("npa" = "1");
     * when the settings ask to always report privacy, other consent is sent as "npa" = "0".
     */
    public static AdRequest createRequest(Context context, AppMediationSettings settings) {
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForUnderAgeOfConsent(Pam.isUserUnderAgeOfConsent(context)
                        ? RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                        : RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .setTestDeviceIds(Arrays.asList(Pam.getProviderTestDevices(AdNetworkType.ADMOB)))
                .build());

        AdRequest.Builder builder = new AdRequest.Builder();
        boolean restricted = Pam.getPrivacyConsent() == Pam.PrivacyConsent.RESTRICTED;
        if (restricted || (settings != null && settings.getFeatureAlwaysReportAdmobPrivacy())) {
            Bundle extras = new Bundle();
            extras.putString("npa", restricted ? "1" : "0");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Maps the SDK's load error codes (AdRequest.ERROR_CODE_*) to mediation errors.
     */
    public static AdError fromErrorCode(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AdError.INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AdError.INVALID_REQUEST;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AdError.NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
            case AdRequest.ERROR_CODE_MEDIATION_NO_FILL:
                return AdError.NO_FILL;
            case AdRequest.ERROR_CODE_APP_ID_MISSING:
                return AdError.NOT_CONFIGURED;
            default:
                return AdError.UNKNOWN;
        }
    }
}
