// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;

/**
 * An opt-in (rewarded) video of one ad unit. A load fills unless the ad unit id contains
 * "nofill"; a show displays the ad, rewards the user and closes it. Callbacks are posted to
 * the main looper.
 */
public class OguryOptinVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private OguryOptinVideoAdListener listener;
    private volatile boolean loaded;

    public OguryOptinVideoAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryOptinVideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (Ogury.getConfiguration() == null) {
                fail(OguryAdFormatErrorCode.SDK_INIT_NOT_CALLED, "Ogury.start was not called");
            } else if (adUnitId != null && adUnitId.contains("nofill")) {
                fail(OguryAdFormatErrorCode.AD_NOT_AVAILABLE, "no ad available for " + adUnitId);
            } else {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            handler.post(() -> fail(OguryAdFormatErrorCode.AD_NOT_LOADED, "no ad loaded"));
            return;
        }
        loaded = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed();
                listener.onAdRewarded(new OguryReward("reward", "1"));
                listener.onAdClosed();
            }
        });
    }

    private void fail(int code, String message) {
        if (listener != null) listener.onAdError(new OguryError(code, message));
    }
}
