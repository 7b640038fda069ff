/*
 * Carries out the background part of an ad load on the provider's single-thread executor. When the
 * first-load policy applies, it first waits for Vungle to initialize. It then hands off to the
 * main thread through LoadInternalTask, or reports a load failure to the provider so its listener
 * always hears back.
 */
package com.melravo.sdk.providers.vungle;

import android.content.Context;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.vungle.warren.Vungle;

class LoadTask implements Runnable {
    final VungleFullScreenAdProvider provider;
    final Context context;

    LoadTask(VungleFullScreenAdProvider provider, Context context) {
        this.provider = provider;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            provider.waitForVungleToInitializeIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
            // Initialization can have failed or timed out during the wait, or may never have been
            // started. In that case the load is reported as NOT_CONFIGURED and never attempted.
            if (Vungle.isInitialized()) {
                MainThreadExecutor.execute(new LoadInternalTask(this));
            } else {
                provider.notifyFailedToLoad(AdError.NOT_CONFIGURED, "not initialized");
            }
        } catch (Throwable t) {
            // Any throwable from the wait or the hand-off is logged, crash-reported and turned
            // into an INTERNAL_ERROR load failure.
            Logger.logError("error: ", t);
            CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, t);
            provider.notifyFailedToLoad(AdError.INTERNAL_ERROR, t.getMessage());
        }
    }
}
