package com.melravo.sdk.mediation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melravo.sdk.common.Config;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Holds the mediation instructions of the product: fetched from the back end at Config.serverUrl
 * on first use, and again once the refresh time of the instructions in force has passed. Their
 * hash code is set from the fetched content, so unchanged instructions compare equal.
 */
class InstructionsStore {
    private static final InstructionsStore INSTANCE = new InstructionsStore();
    private final Gson gson = new GsonBuilder().registerTypeAdapter(AdUnitInfo.class, new AdUnitInfoDeserializer()).create();
    private String productId;
    private MediationInstructions instructions;
    private long fetchedAt;

    static InstructionsStore get() {
        return INSTANCE;
    }

    synchronized void setProductId(String productId) {
        this.productId = productId;
        this.instructions = null;
    }

    MediationInstructions getCachedInstructions() {
        return instructions;
    }

    /**
     * Fetches when there are none yet or they are due for a refresh. While a refresh fails the
     * instructions in force are kept; with none at all the failure is thrown.
     */
    synchronized MediationInstructions getInstructions() throws IOException {
        AppMediationSettings settings = instructions == null ? null : instructions.getMediationSettings();
        if (instructions != null && System.currentTimeMillis() - fetchedAt
                < (settings != null ? settings : new AppMediationSettings()).getMinimumTimeBetweenInstructionsRefreshMills()) {
            return instructions;
        }
        try {
            String content = fetch();
            MediationInstructions fetched = gson.fromJson(content, MediationInstructions.class);
            fetched.setHashCode(content.hashCode());
            instructions = fetched;
            fetchedAt = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            Logger.warn("Failed fetching mediation instructions", e);
            if (instructions == null) {
                throw e;
            }
        }
        return instructions;
    }

    private String fetch() throws IOException {
        URL url = new URL(Config.serverUrl + "/instructions/" + URLEncoder.encode(productId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Instructions answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamUtil.readToString(in, new byte[4096]);
            }
        } finally {
            connection.disconnect();
        }
    }
}
