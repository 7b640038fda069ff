// Stand-in for Ogury's SDK, written for this project with only the members the providers call.
package com.ogury.sdk;

import android.content.Context;

/**
 * What the SDK is started with: the application context and the asset key.
 */
public final class OguryConfiguration {
    private final Context context;
    private final String assetKey;

    private OguryConfiguration(Context context, String assetKey) {
        this.context = context;
        this.assetKey = assetKey;
    }

    public Context getContext() {
        return context;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public static final class Builder {
        private final Context context;
        private final String assetKey;

        public Builder(Context context, String assetKey) {
            this.context = context;
            this.assetKey = assetKey;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(context, assetKey);
        }
    }
}
