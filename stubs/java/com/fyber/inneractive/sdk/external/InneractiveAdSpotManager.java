// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

/**
 * Makes the ad spots.
 */
public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager INSTANCE = new InneractiveAdSpotManager();

    private InneractiveAdSpotManager() {
    }

    public static InneractiveAdSpotManager get() {
        return INSTANCE;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }
}
