package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * One ad unit of the instructions. Auctions change rpm while the unit is a key of maps and sets,
 * so equals and hashCode leave rpm out.
 */
public class AdUnitInfo implements Proguard.Keep {
    public String unitId;
    public AdType adType;
    public AdNetworkType network;
    public AdUnitType adUnitType = AdUnitType.REGULAR;
    public String appId;
    /**
     * The network's own id of the unit.
     */
    public String adUnitId;
    public Double rpm;
    /**
     * Impressions allowed for the unit; null means no cap.
     */
    public Integer cap;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AdUnitInfo.class != o.getClass()) return false;
        AdUnitInfo that = (AdUnitInfo) o;
        return java.util.Objects.equals(unitId, that.unitId) && adType == that.adType && network == that.network
                && adUnitType == that.adUnitType && java.util.Objects.equals(appId, that.appId)
                && java.util.Objects.equals(adUnitId, that.adUnitId) && java.util.Objects.equals(cap, that.cap);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(unitId, adType, network, adUnitType, appId, adUnitId, cap);
    }

    @Override
    public String toString() {
        return "AdUnitInfo{unitId='" + unitId + "', adType=" + adType + ", network=" + network
                + ", adUnitType=" + adUnitType + ", rpm=" + rpm + '}';
    }
}
