package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdType;

/**
 * One IronSource request: the ad type and the instance id. The helper keys its listeners by
 * getKey(), because the SDK's callbacks name only the instance id and come per ad type.
 */
class AdRequestKey {
    private final AdType adType;
    private final String instanceId;

    AdRequestKey(AdType adType, String instanceId) {
        this.adType = adType;
        this.instanceId = instanceId;
    }

    static String keyFor(AdType adType, String instanceId) {
        return adType.name() + ":" + instanceId;
    }

    String getKey() {
        return keyFor(adType, instanceId);
    }

    AdType getAdType() {
        return adType;
    }

    String getInstanceId() {
        return instanceId;
    }
}
