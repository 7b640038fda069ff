package com.vungle.warren.error;

/**
 * Stand-in for Vungle's SDK, written for this project with only the members the providers call.
 */
public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int AD_UNABLE_TO_PLAY = 10;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super(exceptionCode == NO_SERVE ? "No ad to serve" : "Ad unable to play");
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
