package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * When a provider initializes its network's SDK: as it is built, or on its first load.
 */
public enum AdNetworkInitializationMode implements Proguard.Keep {
    INIT_AD_NETWORKS_ON_CONSTRUCTION,
    INIT_AD_NETWORKS_ON_FIRST_LOAD
}
