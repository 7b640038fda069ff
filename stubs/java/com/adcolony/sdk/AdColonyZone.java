// Stand-in for AdColony's SDK, written for this project with only the members the providers
// call.
package com.adcolony.sdk;

/**
 * A zone: ads of one kind. Whether a zone is rewarded is its configuration on the network's side:
 * here a zone whose id contains "reward" is.
 */
public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    boolean isRewarded() {
        return zoneId.toLowerCase().contains("reward");
    }
}
