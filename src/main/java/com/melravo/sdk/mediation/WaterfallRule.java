package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.List;
import java.util.Map;

/**
 * A waterfall and where it applies: to the named placements and connection types, or to all of
 * them where a list is empty or missing.
 */
public class WaterfallRule implements Proguard.Keep {
    String waterfallId;
    List<String> placements;
    List<String> connectionTypes;
    /**
     * Source ids per section, in waterfall order.
     */
    Map<WaterfallSection, List<String>> sections;

    boolean appliesTo(String placementName, String connectionType) {
        return (placements == null || placements.isEmpty() || placements.contains(placementName))
                && (connectionTypes == null || connectionTypes.isEmpty() || connectionTypes.contains(connectionType));
    }
}
