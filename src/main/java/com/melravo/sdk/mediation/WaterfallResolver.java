package com.melravo.sdk.mediation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the waterfall of a placement: the first rule of its ad type that applies to the placement
 * and the connection type, with its source ids turned into unit infos.
 */
class WaterfallResolver {
    private final MediationInstructions instructions;

    WaterfallResolver(MediationInstructions instructions) {
        this.instructions = instructions;
    }

    /**
     * Throws when no rule applies. Source ids missing from the sources are left out.
     */
    Result resolve(String placementName, String connectionType, AdType adType) {
        WaterfallInstructions waterfalls = adType == AdType.REWARDED_VIDEO
                ? instructions.getRewarded() : instructions.getInterstitial();
        for (WaterfallRule rule : waterfalls.getRules()) {
            if (!rule.appliesTo(placementName, connectionType)) {
                continue;
            }
            Map<WaterfallSection, List<AdUnitInfo>> sections = new EnumMap<>(WaterfallSection.class);
            for (WaterfallSection section : WaterfallSection.values()) {
                List<AdUnitInfo> infos = new ArrayList<>();
                List<String> sourceIds = rule.sections == null ? null : rule.sections.get(section);
                if (sourceIds != null) {
                    for (String sourceId : sourceIds) {
                        AdUnitInfo info = waterfalls.getSources().get(sourceId);
                        if (info != null) {
                            infos.add(info);
                        }
                    }
                }
                sections.put(section, infos);
            }
            return new Result(rule.waterfallId, sections);
        }
        throw new IllegalStateException("No waterfall rule for " + placementName + " on " + connectionType);
    }

    static class Result {
        final String waterfallId;
        final Map<WaterfallSection, List<AdUnitInfo>> sections;

        Result(String waterfallId, Map<WaterfallSection, List<AdUnitInfo>> sections) {
            this.waterfallId = waterfallId;
            this.sections = sections;
        }
    }
}
