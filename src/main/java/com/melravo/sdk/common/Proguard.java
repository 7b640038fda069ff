package com.melravo.sdk.common;

/**
 * Markers for the shrinker: classes that implement Keep keep their names and members,
 * KeepMethods their methods.
 */
public class Proguard {
    public interface Keep {
    }

    public interface KeepMethods {
    }
}
