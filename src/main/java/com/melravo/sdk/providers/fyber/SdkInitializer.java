package com.melravo.sdk.providers.fyber;

import android.content.Context;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.Pam;

/**
 * Initializes the Fyber SDK once, passing it the user's GDPR consent when it is known.
 */
public final class SdkInitializer {

    private SdkInitializer() {
    }

    /**
     * Safe to call on every load: the consent is passed each time, so a change reaches the SDK,
     * and the SDK is initialized only once.
     */
    public static synchronized void initialize(Context context, String appId) {
        Pam.PrivacyConsent consent = Pam.getPrivacyConsent();
        if (consent != Pam.PrivacyConsent.UNKNOWN) {
            InneractiveAdManager.setGdprConsent(consent == Pam.PrivacyConsent.NON_RESTRICTED);
        }
        if (!InneractiveAdManager.wasInitialized()) {
            Logger.debug("initializing Fyber, app id: " + appId);
            InneractiveAdManager.initialize(context.getApplicationContext(), appId);
        }
    }
}
