package com.melravo.sdk.infra_video_ads;

/**
 * A failed call to the video ads service: the HTTP status it answered, or -1 when there was no
 * usable answer.
 */
public class VideoAdsException extends Exception {
    private final int statusCode;

    public VideoAdsException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
