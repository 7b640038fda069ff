/*
 * Value object for one ad placement: name, ad type, load policy and preload flag. Two placements
 * are equal only when all four fields match, and hashCode mixes the same four fields, so
 * placements can serve as set members or map keys.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public class MIPlacement implements Proguard.Keep {

    String placementName;
    AdType adType;
    LoadPolicy loadPolicy;
    boolean isPreload = true;

    MIPlacement(String placementName, AdType adType, LoadPolicy loadPolicy, boolean isPreload) {
        this.placementName = placementName;
        this.adType = adType;
        this.loadPolicy = loadPolicy;
        this.isPreload = isPreload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MIPlacement.class != o.getClass()) return false;

        MIPlacement placement = (MIPlacement) o;

        return isPreload == placement.isPreload &&
                placementName.equals(placement.placementName) &&
                adType == placement.adType &&
                loadPolicy == placement.loadPolicy;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash over the fields that equals compares, with isPreload
        // folded in as 1 or 0. placementName, adType and loadPolicy must be non-null, both here
        // and in equals.
        int result = placementName.hashCode();
        result = 31 * result + adType.hashCode();
        result = 31 * result + loadPolicy.hashCode();
        result = 31 * result + (isPreload ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MIPlacement{" +
                "placementName='" + placementName + '\'' +
                ", adType=" + adType +
                ", loadPolicy=" + loadPolicy +
                ", isPreload=" + isPreload +
                '}';
    }
}
