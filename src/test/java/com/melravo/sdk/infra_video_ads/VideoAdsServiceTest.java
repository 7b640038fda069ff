/*
 * Drives VideoAdsServiceHttpApiClient and VideoAdsServiceAd against the /ivas/ routes of the back
 * end that PamTestSupport starts, checking the placements answer, the two requests of a completed
 * view, and how an unexpected HTTP status is both thrown and logged. Each test instance gets its
 * own back end, which tearDown stops.
 */
package com.melravo.sdk.infra_video_ads;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melravo.sdk.mediation.PamTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsServiceTest {
    private final PamTestSupport support = new PamTestSupport();
    private final String baseUrl = support.backend.baseUrl() + "/ivas/";

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void placementsAndACompletedViewReachTheService() throws Exception {
        // Both sides are parsed before comparing, so key order and whitespace in the response do
        // not matter.
        String placements = new VideoAdsServiceHttpApiClient(baseUrl).getPlacements("demo-session", new String[]{"rewarded"});
        assertEquals(JsonParser.parseString("{\"placements\": [{\"placementId\": \"ivas-rewarded-1\", \"type\": \"rewarded\", "
                + "\"durationSeconds\": 30}]}"), JsonParser.parseString(placements));

        VideoAdsServiceAd ad = new VideoAdsServiceAd(baseUrl, "ivas-rewarded-1");
        ad.startView("demo-session");
        // Reported at once: the ending waits for the start-view response's token.
        ad.reportShowEnding(VideoAdsServiceAd.ShowEndingType.COMPLETE);
        // Two views requests are expected, the start then the ending, and the ending is sent only
        // after the start's response arrives.
        PamTestSupport.idleUntil("view ending", () -> support.backend.received("views").size() == 2);
        // The ad keeps the start response's token in a private field, read here by reflection to
        // check that the ending carries it.
        Field viewToken = VideoAdsServiceAd.class.getDeclaredField("viewToken");
        viewToken.setAccessible(true);
        JsonObject ending = support.backend.received("views").get(1);
        assertEquals("complete ivas-rewarded-1 " + viewToken.get(ad), ending.get("action").getAsString() + " "
                + ending.get("placementId").getAsString() + " " + ending.get("viewToken").getAsString());
        ad.shutdown();
    }

    @Test
    public void unexpectedStatusIsReportedAndThrownWithTheServiceMessage() throws Exception {
        VideoAdsServiceHttpApiClient client = new VideoAdsServiceHttpApiClient(baseUrl);
        String token = client.startView("demo-session", "ivas-rewarded-1");
        client.cancelView("demo-session", token); // 204, the expected answer
        try {
            client.reportViewError("demo-session", token); // a view ends once: 404
            fail();
        } catch (VideoAdsException e) {
            // The exception carries both the HTTP status and the message the service sent with it.
            assertEquals("404 unknown view", e.getStatusCode() + " " + e.getMessage());
        }
        try {
            client.getPlacements("unknown-session", new String[0]);
            fail();
        } catch (VideoAdsException e) {
            assertEquals("401 invalid session token", e.getStatusCode() + " " + e.getMessage());
        }
        // Each unexpected status is also logged under IVAS_ILLEGAL_STATE with the request path;
        // with no placement types, nothing follows the question mark.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogs();
        assertTrue(reports.stream().anyMatch(log -> log.msg.contains("IVAS_ILLEGAL_STATE")
                && log.msg.contains("UNEXPECTED IVAS RESPONSE|views/" + token + "/error|")));
        assertTrue(reports.stream().anyMatch(log -> log.msg.contains("IVAS_ILLEGAL_STATE")
                && log.msg.contains("UNEXPECTED IVAS RESPONSE|placements?|")));
    }
}
