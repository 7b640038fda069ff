/*
 * Pairs an ordered list of waterfall rules with a map of ad unit sources keyed by string. The
 * no-arg constructor starts both empty, while the two-argument one stores the given collections as
 * passed, so they can be null.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Waterfall rules and their ad unit sources.
 */
public class WaterfallInstructions implements Proguard.Keep {

    private List<WaterfallRule> rules = new ArrayList<>();

    private Map<String, AdUnitInfo> sources = new HashMap<>();

    public WaterfallInstructions() {
    }

    public WaterfallInstructions(Map<String, AdUnitInfo> sources, List<WaterfallRule> rules) {
        this.sources = sources;
        this.rules = rules;

    }

    public List<WaterfallRule> getRules() {
        return rules;
    }

    public Map<String, AdUnitInfo> getSources() {
        return sources;
    }

}
