/*
 * Checks that settings made through PamUnityPlugin reach the network SDKs and every event sent to
 * the back end. Each test sets values, starts the SDK with a chosen unit leading the interstitial
 * waterfall, waits for "Level End" to be ready, then reads the networks' static state, the back
 * end's received events or the Android log. tearDown resets every static setting a test may
 * change, so the next test starts from defaults.
 */
package com.melravo.sdk.mediation;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.gson.JsonObject;
import com.ironsource.mediationsdk.IronSource;
import com.melravo.sdk.unity.PamUnityPlugin;
import com.melravo.sdk.unity.PamUnityPluginListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PamTestSupport support;

    @After
    public void tearDown() {
        if (support != null) support.stop();
        Pam.setPrivacyConsent(Pam.PrivacyConsent.UNKNOWN);
        Pam.setDebugLogEnabled(false);
        Pam.setCustomAnalyticsValues(null, null, null);
        Pam.setUserId(null);
        // Custom properties are cleared directly, as no setter call here removes one.
        Pam.customProperties.clear();
        Pam.setProviderTestDevices("ADMOB", new String[0]);
        Pam.setProviderTestDevices("FAN", new String[0]);
    }

    /** Starts the SDK with the interstitial waterfall led by the given unit. */
    private void init(String firstInterstitialUnit, int consent) {
        String unit = "\"" + firstInterstitialUnit + "\"";
        // Takes the unit out of whichever list holds it, then puts it first in the PRE_AUCTION
        // list that starts with an int- unit; for "int-fan", ", \"int-fan\"]" becomes "]" and
        // "[\"int-fan\", " becomes "[".
        support = new PamTestSupport(demo -> demo.replace(", " + unit + "]", "]").replace("[" + unit + ", ", "[")
                .replace("\"PRE_AUCTION\": [\"int-", "\"PRE_AUCTION\": [\"" + firstInterstitialUnit + "\", \"int-"));
        PamUnityPlugin.init(support.activity, "demo", "device-1", consent, new PamUnityPluginListener() {
            // Callbacks are ignored; the tests poll readiness and inspect SDK state instead.
            public void onClicked(String p, String t, String a, String id) { }
            public void onClosed(String p, String t, String a, String id, boolean finished) { }
            public void onFailedToShow(String p, String t, String a, String id, String error) { }
            public void onImpression(String p, String t, String a, String id) { }
            public void onOpened(String p, String t, String a, String id) { }
            public void onRewardedVideoCompleted(String p, String a, String id) { }
            public void onStatusChange(String p, String t, String state, String id) { }
        });
        // Waiting until the leading unit has loaded means its network SDK has received the
        // settings before any assertion.
        PamTestSupport.idleUntil("Level End available", () -> PamUnityPlugin.isInterstitialReady("Level End"));
    }

    @Test
    public void privacyConsentChangeReachesTheNextLoad() {
        init("int-ironsource", 1);
        // With consent 1, IronSource gets consent true and do_not_sell "false".
        assertEquals(Boolean.TRUE, IronSource.getConsent());
        assertEquals("false", IronSource.getMetaData("do_not_sell"));
        PamUnityPlugin.setPrivacyConsent(2);
        // Showing uses up the loaded ad, and the reload that follows is what carries the
        // restricted consent.
        PamUnityPlugin.showInterstitial("Level End");
        PamTestSupport.idleUntil("restricted consent on reload", () -> "true".equals(IronSource.getMetaData("do_not_sell")));
        assertEquals(Boolean.FALSE, IronSource.getConsent());
    }

    @Test
    public void underAgeAndTestDevicesReachTheNetworkSdks() {
        // Network names are given in mixed case and still reach the ADMOB and FAN settings that
        // tearDown clears.
        PamUnityPlugin.setProviderTestDevice("admob", "admob-hash");
        PamUnityPlugin.setProviderTestDevice("Fan", "fan-hash");
        // Set before init, so the value is in place when the networks are first configured.
        PamUnityPlugin.setUserUnderAgeOfConsent(RuntimeEnvironment.getApplication(), true);
        init("int-fan", 0);
        PamTestSupport.idleUntil("Extra Life available", () -> PamUnityPlugin.isRewardedVideoReady("Extra Life"));
        RequestConfiguration admob = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, admob.getTagForUnderAgeOfConsent());
        assertEquals(List.of("admob-hash"), admob.getTestDeviceIds());
        assertTrue(AdSettings.getTestDevices().contains("fan-hash"));
    }

    @Test
    public void everySentEventCarriesTheAnalyticsValues() {
        PamUnityPlugin.setCustomAnalyticsValues("game-7", "1.2.3", "custom-user");
        PamUnityPlugin.setCustomProperty("level", "12");
        PamUnityPlugin.setUserId("user-9");
        init("int-admob", 0);
        PamTestSupport.idleUntil("events", () -> !support.backend.received("events").isEmpty());
        for (JsonObject event : support.backend.received("events")) {
            // One joined string per event, so a failure shows all five values together.
            assertEquals("game-7 1.2.3 custom-user user-9 12", event.get("gid").getAsString() + " " + event.get("gv").getAsString()
                    + " " + event.get("cuid").getAsString() + " " + event.get("uid").getAsString()
                    + " " + event.getAsJsonObject("cp").get("level").getAsString());
        }
    }

    @Test
    public void debugLogSwitchesVerboseOutput() {
        PamUnityPlugin.setDebugLogEnabled(true);
        PamUnityPlugin.getPamSdkVersion();
        PamUnityPlugin.setDebugLogEnabled(false);
        PamUnityPlugin.getPamSdkVersion();
        // Only the call made while debug logging was on writes a line naming getPamSdkVersion.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("getPamSdkVersion")).count());
    }

    @Test
    public void testIntegrationFindsEveryNetworkSdk() {
        // Called with a null activity; each network check still logs a Pam.testIntegration line.
        PamUnityPlugin.testIntegration(null);
        // The back-end check is excluded, leaving one line per network SDK.
        List<String> lines = ShadowLog.getLogs().stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Pam.testIntegration:") && !msg.contains("back end")).collect(Collectors.toList());
        assertEquals(lines.toString(), 9, lines.size());
        // Every network line must report the SDK as present with a version beginning with a digit.
        assertTrue(lines.toString(), lines.stream().allMatch(msg -> msg.matches(".*: present, version \\d.*")));
    }
}
