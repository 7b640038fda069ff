/*
 * Maps each ad type to a list of auction source strings. getAuctionSources gives null when an ad
 * type has no entry.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuctionInstructions implements Proguard.Keep {
    private Map<AdType, List<String>> info = new HashMap<>();

    List<String> getAuctionSources(AdType adType) {
        return info.get(adType);
    }
}
