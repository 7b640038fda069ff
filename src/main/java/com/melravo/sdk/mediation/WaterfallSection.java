package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * The three sections of a waterfall, in order; the second holds the auction units.
 */
public enum WaterfallSection implements Proguard.Keep {
    PRE_AUCTION,
    AUCTION,
    POST_AUCTION
}
