/*
 * Robolectric tests of PamUnityPlugin, the bridge whose listener receives placement, ad type and
 * state as strings. init registers a listener that turns each callback into a line in heard; the
 * tests wait for a placement to become available, show it and compare the lines for that
 * placement. Other checks cover a JniAdsListener added through Pam, a second init, the reward
 * request the back end gets after a rewarded video, and a show with nothing loaded.
 */
package com.melravo.sdk.unity;

import com.google.gson.JsonObject;
import com.melravo.sdk.mediation.JniAdsListener;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.PamTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PamUnityPluginTest {
    /**
     * Copy-on-write, as callbacks may append while the test reads the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private PamTestSupport support;

    @Before
    public void setUp() {
        support = new PamTestSupport();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private void init() {
        // Clicks record only the placement; the other lines carry placement, type and adapter, and
        // status lines also carry the state.
        PamUnityPlugin.init(support.activity, "demo", "device-1", 1, new PamUnityPluginListener() {
            public void onClicked(String p, String t, String a, String id) { heard.add("clicked " + p); }
            public void onClosed(String p, String t, String a, String id, boolean finished) { heard.add("closed " + p + " " + t + " " + a + " " + finished); }
            public void onFailedToShow(String p, String t, String a, String id, String error) { heard.add("failed " + p + " " + t + " " + a + " " + error); }
            public void onImpression(String p, String t, String a, String id) { heard.add("impression " + p + " " + t + " " + a); }
            public void onOpened(String p, String t, String a, String id) { heard.add("opened " + p + " " + t + " " + a); }
            public void onRewardedVideoCompleted(String p, String a, String id) { heard.add("completed " + p + " " + a); }
            public void onStatusChange(String p, String t, String state, String id) { heard.add("status " + p + " " + t + " " + state); }
        });
    }

    private List<String> showEvents(String placement) {
        List<String> events = new java.util.ArrayList<>();
        for (String event : heard) {
            // Status lines are left out and the rest are kept when their text contains the
            // placement name.
            if (!event.startsWith("status") && event.contains(placement)) events.add(event);
        }
        return events;
    }

    @Test
    public void initHearsAvailableForServedPlacement() {
        init();
        PamTestSupport.idleUntil("Level End available", () -> heard.contains("status Level End INTERSTITIAL AVAILABLE"));
        assertTrue(PamUnityPlugin.isInterstitialReady("Level End"));
    }

    @Test
    public void showInterstitialReportsOpenedImpressionClosedAndReloads() {
        final List<String> nativeEvents = new CopyOnWriteArrayList<>();
        // The native host's part: it adds a JniAdsListener whose sendEventToCpp reaches the game.
        Pam.addAdsManagerListener(new JniAdsListener() {
            @Override
            public void sendEventToCpp(String event, String placementName, String adType, String info, String source, String details) {
                // State changes are dropped; each line is event, placement, info and details, and
                // for a close that did not finish the expected details are 0.
                if (!event.equals("onStateChanged")) nativeEvents.add(event + " " + placementName + " " + info + " " + details);
            }
        });
        init();
        init(); // a second init, as after a scene reload, still forwards each event once
        PamTestSupport.idleUntil("available", () -> PamUnityPlugin.isInterstitialReady("Level End"));
        PamUnityPlugin.showInterstitial("Level End");
        PamTestSupport.idleUntil("closed", () -> heard.contains("closed Level End INTERSTITIAL Admob false"));
        assertEquals(List.of("opened Level End INTERSTITIAL Admob", "impression Level End INTERSTITIAL Admob",
                "closed Level End INTERSTITIAL Admob false"), showEvents("Level End"));
        // Each native event appears once even after two init calls.
        assertEquals(List.of("onOpened Level End Admob ", "onImpression Level End Admob ", "onClosed Level End Admob 0"), nativeEvents);
        // After the close the placement becomes ready again, so the interstitial is loaded once
        // more.
        PamTestSupport.idleUntil("available again", () -> PamUnityPlugin.isInterstitialReady("Level End"));
    }

    @Test
    public void showRewardedVideoCompletesAndSendsRewardCallback() {
        // User id and callback data are set before init; the reward request must carry both.
        PamUnityPlugin.setUserId("user-9");
        PamUnityPlugin.setServerCallbackData("callback-data");
        init();
        PamTestSupport.idleUntil("available", () -> PamUnityPlugin.isRewardedVideoReady("Extra Life"));
        PamUnityPlugin.showRewardedVideo("Extra Life");
        PamTestSupport.idleUntil("closed", () -> heard.contains("closed Extra Life REWARDED_VIDEO Admob true"));
        assertEquals(List.of("opened Extra Life REWARDED_VIDEO Admob", "impression Extra Life REWARDED_VIDEO Admob",
                "completed Extra Life Admob", "closed Extra Life REWARDED_VIDEO Admob true"), showEvents("Extra Life"));
        // The reward request reaches the back end after the close, so the test waits for it
        // separately.
        PamTestSupport.idleUntil("reward callback", () -> !support.backend.received("reward").isEmpty());
        JsonObject reward = support.backend.received("reward").get(0);
        assertEquals("Extra Life", reward.get("placement").getAsString());
        assertEquals("user-9", reward.get("userId").getAsString());
        assertEquals("callback-data", reward.get("serverCallbackData").getAsString());
        assertEquals("device-1", reward.get("deviceId").getAsString());
    }

    @Test
    public void showWhileNothingIsLoadedFailsWithInvalidRequest() {
        support.stop();
        // Appends -nofill to each unit id that is followed by the rpm key, so every unit fails to
        // fill.
        support = new PamTestSupport(demo -> demo.replace("\", \"rpm\"", "-nofill\", \"rpm\""));
        init();
        // The last unit of the interstitial waterfall is AdColony's.
        PamTestSupport.idleUntil("all units no-fill", () -> support.backend.received("events").stream()
                .anyMatch(e -> e.get("en").getAsString().equals("OF") && e.get("an").toString().equals("\"C\"")
                        && e.get("at").getAsString().equals("I")));
        // With no unit filled, the placement must not be ready.
        assertFalse(PamUnityPlugin.isInterstitialReady("Level End"));
        PamUnityPlugin.showInterstitial("Level End");
        // The show fails with adapter UNKNOWN, as no unit is loaded, and error INVALID_REQUEST.
        PamTestSupport.idleUntil("failure", () -> heard.contains("failed Level End INTERSTITIAL UNKNOWN INVALID_REQUEST"));
    }
}
