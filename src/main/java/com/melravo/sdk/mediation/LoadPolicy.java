package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * How many units of a placement may be in flight at once: ONE, or TWO.
 */
public enum LoadPolicy implements Proguard.Keep {
    ONE,
    TWO
}
