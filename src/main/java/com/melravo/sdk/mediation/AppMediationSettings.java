/*
 * Holds mediation tunables with defaults: timeouts, init waits, retry and refresh intervals, and
 * per-network load timeouts and ad lifetimes keyed by a network's short id. Readers ask by
 * AdNetworkType and fall back when a network has no entry. Two setters change values, and only
 * while Config.enabled is true.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Config;
import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Settings that the app can set in the mediation layer
 */
public class AppMediationSettings implements Proguard.Keep {
    private boolean isInTestMode = false;
    private AdNetworkInitializationMode adNetworksInitializationPolicy = AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD;

    /**
     * Keys are short ids such as "F". A network with no entry uses loadAdTimeoutSeconds.
     */
    private Map<String, Integer> loadAdTimeoutSecondsByNetwork = new HashMap<>();

    private int loadAdTimeoutSeconds = 15;
    private int vungleMaxSecondsToWaitForInit = 30;
    private int unityExactSecondsToWaitForInit = 2;
    /**
     * Five minutes, stored as 300 seconds.
     */
    private int minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * One hour, 3600000 ms.
     */
    private long minimumTimeBetweenInstructionsRefreshMills = TimeUnit.HOURS.toMillis(1);
    /**
     * Milliseconds per short id, seeded by the constructor.
     */
    private Map<String, Long> adExpirationTimeByNetwork = new HashMap<>();
    private int retryHangedLoadAfterSeconds = 60;
    private int ironSourceShowTimeoutMillis = 5 * 1000;
    private boolean featureAlwaysReportAdmobPrivacy = true;
    private long auctionTimeoutMs = 10 * 1000;
    /**
     * Seeds 59 minutes (3540000 ms) for FAN, ADMOB and UNITY, and 29 minutes (1740000 ms) for
     * IRONSOURCE.
     */
    public AppMediationSettings() {
        adExpirationTimeByNetwork.put(AdNetworkType.FAN.getShortId(), TimeUnit.MINUTES.toMillis(59));
        adExpirationTimeByNetwork.put(AdNetworkType.ADMOB.getShortId(), TimeUnit.MINUTES.toMillis(59));
        adExpirationTimeByNetwork.put(AdNetworkType.IRONSOURCE.getShortId(), TimeUnit.MINUTES.toMillis(29));
        adExpirationTimeByNetwork.put(AdNetworkType.UNITY.getShortId(), TimeUnit.MINUTES.toMillis(59));
    }

    public long getAdExpirationTimeByNetwork(AdNetworkType network) {
        Long expiration = adExpirationTimeByNetwork.get(network.getShortId());
        // -1 marks a network with no stored lifetime, such as VUNGLE, which the constructor does
        // not seed.
        return expiration == null ? -1 : expiration;
    }

    public AdNetworkInitializationMode getAdNetworksInitializationPolicy() {
        return adNetworksInitializationPolicy;
    }

    public long getAuctionTimeoutMs() {
        return auctionTimeoutMs;
    }

    public boolean getFeatureAlwaysReportAdmobPrivacy() {
        return featureAlwaysReportAdmobPrivacy;
    }

    public int getIronSourceShowTimeoutMillis() {
        return ironSourceShowTimeoutMillis;
    }

    public int getLoadAdTimeoutSecondsByNetwork(AdNetworkType network) {
        Integer timeout = loadAdTimeoutSecondsByNetwork.get(network.getShortId());
        // With an empty map, every network gets the 15-second default.
        return (timeout == null) ? loadAdTimeoutSeconds : timeout;
    }

    public long getMinimumTimeBetweenInstructionsRefreshMills() {
        return minimumTimeBetweenInstructionsRefreshMills;
    }

    public int getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds() {
        return minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds;
    }

    public int getRetryHangedLoadAfterSeconds() {
        return retryHangedLoadAfterSeconds;
    }

    public int getUnityExactSecondsToWaitForInit() {
        return unityExactSecondsToWaitForInit;
    }

    public int getVungleMaxSecondsToWaitForInit() {
        return vungleMaxSecondsToWaitForInit;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }

    public void setAdNetworksInitializationPolicy(AdNetworkInitializationMode adNetworksInitializationPolicy) {
        // When Config.enabled is false, the call is ignored without notice.
        if (Config.enabled) {
            this.adNetworksInitializationPolicy = adNetworksInitializationPolicy;
        }
    }

    public void setLoadAdTimeoutSecondsByNetwork(Map<String, Integer> loadAdTimeoutSecondsByNetwork) {
        if (Config.enabled) {
            // Stores the given map itself, so its keys must be short ids and later changes to it
            // are seen here.
            this.loadAdTimeoutSecondsByNetwork = loadAdTimeoutSecondsByNetwork;
        }
    }
}
