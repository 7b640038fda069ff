package com.melravo.sdk.mediation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Impression caps of ad units: each unit's cap comes from its info, and its impressions are
 * counted in the app's SharedPreferences, so they are kept across restarts.
 */
class Capping {
    private final SharedPreferences preferences;

    private Capping(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    static Capping create(Context context) {
        return new Capping(context.getSharedPreferences("pam_capping", Context.MODE_PRIVATE));
    }

    /**
     * A unit with no cap is always allowed.
     */
    boolean isAllowed(AdUnitsManager.AdUnit adUnit) {
        Integer cap = adUnit.getInfo().cap;
        return cap == null || preferences.getInt(adUnit.getInfo().unitId, 0) < cap;
    }

    void registerImpression(AdUnitsManager.AdUnit adUnit) {
        String key = adUnit.getInfo().unitId;
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }
}
