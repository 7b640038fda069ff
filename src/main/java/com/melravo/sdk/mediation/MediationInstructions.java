/*
 * Holds an app's mediation setup: placements, rewarded and interstitial waterfalls, auction and
 * rewards settings, segment lists and endpoint URLs, all read through getters. Identity rests on a
 * hash set from outside: setHashCode stores it, and equals and hashCode use nothing else. Call the
 * setter before instances are compared or used as keys.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.List;

public class MediationInstructions implements Proguard.Keep {


    /**
     * With the no-arg constructor this list starts empty rather than null, while every other field
     * starts null.
     */
    private List<MIPlacement> placements = new ArrayList<>();

    private WaterfallInstructions rewarded;
    private WaterfallInstructions interstitial;

    private List<String> crossSegments;
    private List<String> externalMediationSegments;

    private AuctionInstructions auction;
    private AppMediationSettings mediationSettings;

    private boolean isRewardServerCallbackEnabled;
    private String miVersion;
    private String auctionUrl;
    private String eventsUrl;
    private RewardsInstructions rewards;

    /**
     * Transient, so Java serialization skips it. A deserialized instance holds 0 here until
     * setHashCode is called.
     */
    private transient int hashCode;

    public MediationInstructions() {
    }

    public MediationInstructions(AppMediationSettings mediationSettings, WaterfallInstructions rewarded, WaterfallInstructions interstitial) {
        this.mediationSettings = mediationSettings;
        this.rewarded = rewarded;
        this.interstitial = interstitial;
    }

    public AuctionInstructions getAuctionInstructions() {
        return auction;
    }

    public String getAuctionUrl() {
        return auctionUrl;
    }

    public List<String> getCrossSegments() {
        return crossSegments;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public List<String> getExternalMediationSegments() {
        return externalMediationSegments;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public WaterfallInstructions getInterstitial() {
        return interstitial;
    }

    public AppMediationSettings getMediationSettings() {
        return mediationSettings;
    }

    public String getMiVersion() {
        return miVersion;
    }

    public List<MIPlacement> getPlacements() {
        return placements;
    }

    public WaterfallInstructions getRewarded() {
        return rewarded;
    }

    public RewardsInstructions getRewards() {
        return rewards;
    }

    public boolean isRewardServerCallbackEnabled() {
        return isRewardServerCallbackEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MediationInstructions.class != o.getClass()) return false;

        MediationInstructions that = (MediationInstructions) o;

        // Only the stored hash is compared. Two instances with different contents but the same
        // stored value are equal, and so are two instances that never had it set (both 0).
        return hashCode == that.hashCode;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
