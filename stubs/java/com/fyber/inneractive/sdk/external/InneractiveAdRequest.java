// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

/**
 * A request for an ad of one spot.
 */
public class InneractiveAdRequest {
    private final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }
}
