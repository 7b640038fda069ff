package com.melravo.sdk.providers.hyprmx;

import android.content.Context;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.Pam;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts HyprMX once per process and lets loads wait for the outcome. An attempt that failed, or
 * that got no answer within the timeout it was started with, is started again by the next call.
 */
final class SdkInitializer {

    private static CountDownLatch latch = new CountDownLatch(1);
    private static long startedAtMillis;
    private static long timeoutMillis;
    /** HyprMX asks for a user id; this one stays the same for the process. */
    private static final String USER_ID = UUID.randomUUID().toString();

    private SdkInitializer() {
    }

    static String getVersion() {
        return HyprMX.INSTANCE.getVersion();
    }

    static synchronized void initialize(Context context, String distributorId, int timeoutSeconds) {
        boolean pending = startedAtMillis != 0 && latch.getCount() > 0
                && System.currentTimeMillis() - startedAtMillis < timeoutMillis;
        if (pending || HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE) {
            return;
        }
        if (latch.getCount() == 0) {
            latch = new CountDownLatch(1);
        }
        final CountDownLatch attempt = latch;
        startedAtMillis = System.currentTimeMillis();
        timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds);
        Pam.PrivacyConsent consent = Pam.getPrivacyConsent();
        ConsentStatus consentStatus = consent == Pam.PrivacyConsent.NON_RESTRICTED ? ConsentStatus.CONSENT_GIVEN
                : consent == Pam.PrivacyConsent.RESTRICTED ? ConsentStatus.CONSENT_DECLINED : ConsentStatus.CONSENT_STATUS_UNKNOWN;
        HyprMX.INSTANCE.initialize(context.getApplicationContext(), distributorId, USER_ID, consentStatus,
                Pam.isUserUnderAgeOfConsent(context), new HyprMXIf.HyprMXInitializationListener() {
                    @Override
                    public void initializationComplete() {
                        attempt.countDown();
                    }

                    @Override
                    public void initializationFailed() {
                        Logger.warn("HyprMX initialization failed");
                        attempt.countDown();
                    }
                });
    }

    /**
     * Returns true when initialization has ended, successfully or not (the caller reads the state),
     * and false when it did not end within the timeout.
     */
    static boolean waitForInitialization(int timeoutSeconds) {
        CountDownLatch current;
        synchronized (SdkInitializer.class) {
            current = latch;
        }
        try {
            return current.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
