/*
 * Builds an AdUnitInfo from JSON and fills a missing network with UKNOWN.
 */
package com.melravo.sdk.mediation;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class AdUnitInfoDeserializer implements JsonDeserializer<AdUnitInfo> {
    @Override
    public AdUnitInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A plain Gson with no registered adapters is used, so this deserializer is not entered
        // again for the same object.
        AdUnitInfo adUnitInfo = new Gson().fromJson(json, AdUnitInfo.class);
        if (adUnitInfo.network == null) {
            // if not set, assume it's from an unknown network
            adUnitInfo.network = AdNetworkType.UKNOWN;
        }
        return adUnitInfo;
    }
}
