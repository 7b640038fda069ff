// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.core;

/**
 * An error given to the ad listeners: one of the codes of com.ogury.ed.OguryAdFormatErrorCode and
 * a message.
 */
public class OguryError extends Exception {
    private final int errorCode;

    public OguryError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
