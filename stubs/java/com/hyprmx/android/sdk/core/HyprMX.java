/*
 * Mimics HyprMX's singleton: it records the consent and age flag given at initialize and hands out
 * one cached Placement per name.
 */
package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for HyprMX's SDK, written for this project with only the members the providers call.
 */
public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();

    private volatile HyprMXState initializationState = HyprMXState.NOT_INITIALIZED;
    private volatile ConsentStatus consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;
    private volatile boolean ageRestrictedUser;
    private final Map<String, Placement> placements = new ConcurrentHashMap<>();

    private HyprMX() {
    }

    public String getVersion() {
        return "5.4.5";
    }

    public void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
                           boolean ageRestrictedUser, final HyprMXIf.HyprMXInitializationListener listener) {
        this.consentStatus = consentStatus;
        this.ageRestrictedUser = ageRestrictedUser;
        initializationState = HyprMXState.INITIALIZING;
        // Initialization always completes here, on the main looper, and distributorId and userId
        // are ignored; the SDK itself can instead report initializationFailed.
        new Handler(Looper.getMainLooper()).post(() -> {
            initializationState = HyprMXState.INITIALIZATION_COMPLETE;
            listener.initializationComplete();
        });
    }

    public HyprMXState getInitializationState() {
        return initializationState;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public boolean getAgeRestrictedUser() {
        return ageRestrictedUser;
    }

    /** One placement object per name, as HyprMX keeps them. */
    public Placement getPlacement(String placementName) {
        return placements.computeIfAbsent(placementName, Placement::new);
    }
}
