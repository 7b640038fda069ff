/*
 * Plays the host's side of the SDK through PamUnityPlugin under Robolectric: it sets analytics and
 * user values, initializes with a listener that prints each callback, then for each configured
 * placement polls until it is ready, shows it and polls until a close or failed-show callback
 * names its ad type. Waiting always advances the main looper, so the SDK's delayed main-thread
 * work runs while the test thread sleeps. A wait that runs out throws AssertionError and ends the
 * run.
 */
package com.melravo.sdk.example;

import android.app.Activity;
import android.os.Looper;

import com.melravo.sdk.common.Config;
import com.melravo.sdk.unity.PamUnityPlugin;
import com.melravo.sdk.unity.PamUnityPluginListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as the Unity game plays it: init with a listener that prints each callback,
 * wait for a placement to be ready, show an interstitial, then a rewarded video. Run against a
 * running back-end stand-in:
 * mvn test -Dtest=PamExample -Dpam.server=http://127.0.0.1:8089 -Dpam.product=demo
 * -Dpam.interstitials and -Dpam.rewarded list the placements to show, separated by commas.
 */
@RunWith(RobolectricTestRunner.class)
public class PamExample {
    /**
     * Set by the listener's close and failed-show callbacks and read by the polling loop; volatile
     * so the loop sees the write, and reset to null before each show so an earlier close cannot
     * end the next wait.
     */
    private volatile String closed;

    @Test
    public void run() {
        // Routes the SDK's Android log output to the console next to the EXAMPLE lines.
        ShadowLog.stream = System.out;
        Config.serverUrl = System.getProperty("pam.server", "http://127.0.0.1:8089");
        String product = System.getProperty("pam.product", "demo");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Boolean.getBoolean reads the system property pam.debug, so debug logging is on only when
        // it is "true", in any case.
        PamUnityPlugin.setDebugLogEnabled(Boolean.getBoolean("pam.debug"));
        PamUnityPlugin.setCustomAnalyticsValues("example-game", "1.0", "player-7");
        PamUnityPlugin.setCustomProperty("level", "3");
        PamUnityPlugin.setUserId("user-42");
        PamUnityPlugin.setServerCallbackData("example-callback-data");
        PamUnityPlugin.testIntegration(activity);
        PamUnityPlugin.init(activity, product, "example-device", 1, new PamUnityPluginListener() {
            @Override
            public void onClicked(String placement, String adType, String adTag, String adid) {
                print("onClicked", placement, adType, adTag, adid);
            }

            @Override
            public void onClosed(String placement, String adType, String adTag, String adid, boolean finishedWatching) {
                print("onClosed", placement, adType, adTag, adid, finishedWatching);
                // The stored ad type is what the loops match against "INTERSTITIAL" or
                // "REWARDED_VIDEO".
                closed = adType;
            }

            @Override
            public void onFailedToShow(String placement, String adType, String adTag, String adid, String error) {
                print("onFailedToShow", placement, adType, adTag, adid, error);
                // A failed show also ends the wait, so the run moves on to the next placement
                // instead of timing out.
                closed = adType;
            }

            @Override
            public void onImpression(String placement, String adType, String adTag, String adid) {
                print("onImpression", placement, adType, adTag, adid);
            }

            @Override
            public void onOpened(String placement, String adType, String adTag, String adid) {
                print("onOpened", placement, adType, adTag, adid);
            }

            @Override
            public void onRewardedVideoCompleted(String placement, String adTag, String adid) {
                print("onRewardedVideoCompleted", placement, adTag, adid);
            }

            @Override
            public void onStatusChange(String placement, String adType, String state, String adid) {
                print("onStatusChange", placement, adType, state, adid);
            }
        });

        // Names are split on commas only, so "Level End" stays one placement, while "a, b" would
        // give " b" with its leading space.
        for (String placement : System.getProperty("pam.interstitials", "Level End").split(",")) {
            waitFor(placement + " ready", () -> PamUnityPlugin.isInterstitialReady(placement));
            print("isInterstitialReady(" + placement + ")", true);
            closed = null;
            PamUnityPlugin.showInterstitial(placement);
            // Gives the ad up to 60 seconds to close or fail before the run fails.
            waitFor(placement + " to close", () -> "INTERSTITIAL".equals(closed));
        }
        for (String placement : System.getProperty("pam.rewarded", "Extra Life").split(",")) {
            waitFor(placement + " ready", () -> PamUnityPlugin.isRewardedVideoReady(placement));
            print("isRewardedVideoReady(" + placement + ")", true);
            closed = null;
            PamUnityPlugin.showRewardedVideo(placement);
            waitFor(placement + " to close", () -> "REWARDED_VIDEO".equals(closed));
        }
        // Lets the events and the reward callback reach the back end before the run ends.
        waitFor("a moment", () -> false, 3000);
    }

    /**
     * Joins the values with spaces after an EXAMPLE prefix, so print("onClosed", "Level End",
     * true) prints "EXAMPLE onClosed Level End true" and a null value prints as "null".
     */
    private static void print(Object... values) {
        StringBuilder line = new StringBuilder("EXAMPLE");
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        if (!waitFor(what, condition, 60000)) {
            throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /**
     * Checks the condition before each 20 ms step, so a condition that already holds returns at
     * once; after a sleep it advances the looper by the same 20 ms, and an interrupt restores the
     * thread's flag and returns false.
     */
    private static boolean waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // The looper's clock moves with real time, so delayed main-thread tasks come due.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Reached once the deadline passes with the condition still false; the three-second pause
        // relies on this.
        return false;
    }
}
