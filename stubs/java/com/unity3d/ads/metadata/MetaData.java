// Stand-in for the Unity Ads SDK, written for this project with only the members the providers
// call.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value settings handed to the SDK (e.g. "gdpr.consent"). Committed values are kept for the
 * process and read back through getCommittedValue.
 */
public class MetaData {
    private static final Map<String, Object> committed = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        committed.putAll(values);
    }

    /**
     * The last committed value for the key, or null.
     */
    public static Object getCommittedValue(String key) {
        return committed.get(key);
    }
}
