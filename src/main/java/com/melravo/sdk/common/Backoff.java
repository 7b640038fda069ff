package com.melravo.sdk.common;

/**
 * Exponential backoff: each increase doubles the delay, from the initial seconds up to the
 * maximum; reset goes back to no delay.
 */
public class Backoff {
    private final long initialMs;
    private final long maxMs;
    private long delayMs;

    public Backoff(int initialSeconds, int maxSeconds) {
        this.initialMs = initialSeconds * 1000L;
        this.maxMs = maxSeconds * 1000L;
    }

    public synchronized void increase() {
        delayMs = delayMs == 0 ? initialMs : Math.min(maxMs, delayMs * 2);
    }

    public synchronized long getDelayMs() {
        return delayMs;
    }

    public synchronized void reset() {
        delayMs = 0;
    }
}
