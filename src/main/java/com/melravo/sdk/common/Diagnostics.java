package com.melravo.sdk.common;

/**
 * Process figures logged with each pass: live threads and memory in use.
 */
public class Diagnostics {
    public static Diagnostics get() {
        return new Diagnostics();
    }

    public String snapshot() {
        Runtime runtime = Runtime.getRuntime();
        return "Diagnostics{threads=" + Thread.activeCount()
                + ", usedMemoryKb=" + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + '}';
    }
}
