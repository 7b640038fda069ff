package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Where the reward server callback is sent.
 */
public class RewardsInstructions implements Proguard.Keep {
    private String url;

    public String getUrl() {
        return url;
    }
}
