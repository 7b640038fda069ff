package com.melravo.sdk.providers.adcolony;

import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.Pam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configures the AdColony SDK once and makes interstitial requests, routing each zone's rewards to
 * the listener of that zone's last request.
 */
public final class AdColonySdkHelper {
    private static boolean configured = false;
    private static final Map<String, AdColonyAdListener> listenersByZone = new HashMap<>();

    private AdColonySdkHelper() {
    }

    /**
     * Configures the SDK on the first call (later calls do nothing) with test mode, the privacy
     * settings and the network segments as the user's interests.
     */
    public static synchronized void initialize(Context context, String appId, boolean testMode,
                                               List<String> networkSegments) {
        if (configured) {
            return;
        }
        AdColonyAppOptions options = new AdColonyAppOptions().setTestModeEnabled(testMode);
        Pam.PrivacyConsent consent = Pam.getPrivacyConsent();
        if (consent != Pam.PrivacyConsent.UNKNOWN) {
            options.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true);
            options.setPrivacyConsentString(AdColonyAppOptions.GDPR,
                    consent == Pam.PrivacyConsent.NON_RESTRICTED ? "1" : "0");
        }
        options.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, Pam.isUserUnderAgeOfConsent(context));
        AdColonyUserMetadata metadata = new AdColonyUserMetadata();
        for (String segment : networkSegments) {
            metadata.addUserInterest(segment);
        }
        options.setUserMetadata(metadata);
        AdColony.setRewardListener(reward -> {
            AdColonyAdListener listener;
            synchronized (AdColonySdkHelper.class) {
                listener = listenersByZone.get(reward.getZoneID());
            }
            if (listener != null) {
                listener.handleReward(reward);
            }
        });
        configured = AdColony.configure(context.getApplicationContext(), options, appId);
        Logger.debug("AdColony configured: " + configured);
    }

    /**
     * Requests an interstitial of the zone. The bid token is not used: AdColony takes part in
     * waterfalls only (the provider offers no bidder token).
     */
    public static void requestInterstitial(String zoneId, AdColonyAdListener listener, String bidToken) {
        synchronized (AdColonySdkHelper.class) {
            if (!configured) {
                listener.handleLoadError("not configured");
                return;
            }
            listenersByZone.put(zoneId, listener);
        }
        if (!AdColony.requestInterstitial(zoneId, listener)) {
            listener.handleLoadError("request failed");
        }
    }
}
