// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

/**
 * Shows the ad of the spot it was added to.
 */
public abstract class InneractiveUnitController {
    InneractiveAdSpot spot;

    /** Why an ad could not be displayed. */
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }
}
