package com.melravo.sdk.config;

import android.content.Context;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdUnitType;
import com.melravo.sdk.mediation.AppMediationSettings;

import java.util.List;

/**
 * What a provider is built from: one ad unit of the instructions, with the instructions' settings
 * and network segments.
 */
public class ProviderConfig {
    public final Context context;
    public final AdType adType;
    public final AdNetworkType networkType;
    public final String appId;
    /**
     * The network's own id of the unit.
     */
    public final String adUnitId;
    public final AdUnitType adUnitType;
    public final AppMediationSettings settings;
    private final List<String> networkSegments;

    public ProviderConfig(Context context, AdType adType, AdNetworkType networkType, String appId, String adUnitId,
                          AdUnitType adUnitType, AppMediationSettings settings, List<String> networkSegments) {
        this.context = context;
        this.adType = adType;
        this.networkType = networkType;
        this.appId = appId;
        this.adUnitId = adUnitId;
        this.adUnitType = adUnitType;
        this.settings = settings;
        this.networkSegments = networkSegments;
    }

    public List<String> getNetworkSegments() {
        return networkSegments;
    }
}
