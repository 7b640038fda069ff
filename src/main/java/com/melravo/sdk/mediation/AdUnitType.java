package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * REGULAR units load in waterfall order; AUCTION units load only after winning an auction.
 */
public enum AdUnitType implements Proguard.Keep {
    REGULAR,
    AUCTION
}
