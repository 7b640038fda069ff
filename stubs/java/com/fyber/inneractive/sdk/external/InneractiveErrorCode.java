// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

/**
 * Reasons a request fails.
 */
public enum InneractiveErrorCode {
    NO_FILL,
    LOAD_TIMEOUT,
    CANCELLED,
    CONNECTION_TIMEOUT,
    CONNECTION_ERROR,
    SERVER_INVALID_RESPONSE,
    SERVER_INTERNAL_ERROR,
    SPOT_DISABLED,
    ERROR_CONFIGURATION_MISMATCH,
    ERROR_CONFIGURATION_NO_SUCH_SPOT
}
