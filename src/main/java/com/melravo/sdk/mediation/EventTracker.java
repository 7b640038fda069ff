package com.melravo.sdk.mediation;

import com.google.gson.Gson;
import com.melravo.sdk.common.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends analytics events: each EventData is posted as JSON to the events URL of the instructions
 * in force, off the caller's thread, with the product id, device id, custom analytics values,
 * custom properties and user id that Pam was given. Events made before any instructions are known
 * are only logged.
 */
public class EventTracker implements EventsSender {
    private static final EventTracker INSTANCE = new EventTracker();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    @Override
    public void track(String eventName, String logicName, String exception) {
        send(new EventData(eventName, "ln", logicName, "ex", exception));
    }

    @Override
    public void send(EventData data) {
        Logger.verbose(data);
        final Map<String, Object> event = new HashMap<>(data.dictionary);
        event.put("pid", Pam.productId);
        event.put("did", Pam.deviceId);
        event.put("gid", Pam.gameId);
        event.put("gv", Pam.gameVersion);
        event.put("cuid", Pam.customUserId);
        event.put("uid", Pam.userId);
        event.put("cp", new HashMap<>(Pam.customProperties));
        sender.execute(new Runnable() {
            @Override
            public void run() {
                MediationInstructions instructions = InstructionsStore.get().getCachedInstructions();
                if (instructions == null || instructions.getEventsUrl() == null) {
                    Logger.verbose("No events URL yet, event not sent");
                    return;
                }
                try {
                    postJson(instructions.getEventsUrl(), new Gson().toJson(event));
                } catch (Exception e) {
                    Logger.warn("Failed sending event", e);
                }
            }
        });
    }

    /**
     * Posts a JSON body and returns the response status.
     */
    static int postJson(String url, String json) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
