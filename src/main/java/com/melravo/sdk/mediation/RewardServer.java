/*
 * Request copies the reward and Pam's current ids into a map when it is built. post queues that
 * map on one background thread, which reads the cached instructions at send time and posts the map
 * as JSON to their reward URL.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.google.gson.Gson;
import com.melravo.sdk.common.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reward server callback: tells the reward URL of the instructions that a user earned a
 * reward, off the main thread.
 */
class RewardServer {
    /**
     * With a single thread, callbacks are sent one at a time in the order they were posted.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    static void post(final Request request) {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                // Only the cached instructions are used and no fetch is started, so a reward
                // posted before instructions are loaded is dropped.
                MediationInstructions instructions = InstructionsStore.get().getCachedInstructions();
                if (instructions == null || instructions.getRewards() == null || instructions.getRewards().getUrl() == null) {
                    Logger.warn("No reward URL, reward callback not sent");
                    return;
                }
                try {
                    Logger.debug("Reward callback answered",
                            EventTracker.postJson(instructions.getRewards().getUrl(), new Gson().toJson(request.body)));
                } catch (Exception e) {
                    Logger.warn("Failed sending reward callback", e);
                }
            }
        });
    }

    static class Request {
        /**
         * HashMap allows null values, and Gson leaves null fields out by default, so an unset
         * userId or serverCallbackData is missing from the JSON.
         */
        private final Map<String, Object> body = new HashMap<>();

        Request(Context context, Reward reward, AdNetworkType network, String placementName) {
            body.put("placement", placementName);
            body.put("network", network.name());
            body.put("rewardName", reward.getName());
            body.put("rewardAmount", reward.getAmount());
            body.put("userId", Pam.userId);
            body.put("serverCallbackData", Pam.serverCallbackData);
            body.put("deviceId", Pam.deviceId);
            body.put("productId", Pam.productId);
            body.put("packageName", context.getPackageName());
        }
    }
}
