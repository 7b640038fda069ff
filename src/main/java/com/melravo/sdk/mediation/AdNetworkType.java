/*
 * Lists the ad networks the mediation layer knows, each paired with a one-letter short id.
 * Settings maps use that id as their key.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public enum AdNetworkType implements Proguard.Keep {
    FAN("F"),
    ADMOB("A"),
    GAM("G"),
    UNITY("U"),
    VUNGLE("V"),
    IRONSOURCE("I"),
    HYPRMX("H"),
    OGURY("O"),
    TEST("X"),
    FYBER("Y"),
    ADCOLONY("C"),
    UKNOWN("N"),

    ;

    /**
     * Must stay unique across constants, and fromShortId needs a matching case for each one.
     */
    private final String shortId;

    private AdNetworkType(String shortId) {
        this.shortId = shortId;
    }

    /**
     * Reads back each network's own short id.
     */
    public static AdNetworkType fromShortId(String shortId) {
        // A letter with no case, such as lowercase "f", throws IllegalStateException. A null id
        // throws NullPointerException from the string switch.
        switch (shortId) {
            case "F":
                return FAN;
            case "A":
                return ADMOB;
            case "G":
                return GAM;
            case "H":
                return HYPRMX;
            case "Y":
                return FYBER;
            case "U":
                return UNITY;
            case "V":
                return VUNGLE;
            case "N":
                return UKNOWN;
            case "C":
                return ADCOLONY;
            case "O":
                return OGURY;
            case "I":
                return  IRONSOURCE;
            case "X":
                return TEST;
        }

        throw new IllegalStateException("Unknwon ad network: " + shortId);
    }

    public String getShortId() {
        return shortId;
    }
}
