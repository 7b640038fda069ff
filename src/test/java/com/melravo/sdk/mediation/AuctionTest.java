/*
 * Checks the auction part of mediation. Each scenario rewrites demo.json so that only the auction
 * units, those with rpm 0.0, can fill, starts the SDK with Pam.init and then watches three things:
 * unit state changes reported through Pam.adsStateDebugger, AR events and auction requests
 * recorded by the back end, and the last bid the FAN InterstitialAd received. Two tests build
 * AuctionResult and Waterfall directly to check winner choice and section order. tearDown clears
 * the static debugger and stops the back end.
 */
package com.melravo.sdk.mediation;

import com.facebook.ads.InterstitialAd;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {
    /**
     * Used as the replacement for "\"isInTestMode\": false", turning on the mock auction whose
     * payload assertMockPayload checks.
     */
    private static final String MOCK = "\"isInTestMode\": true";
    /**
     * Replaces the 300-second no-fill wait so a retry comes due within the 30-second idle limit.
     */
    private static final String FAST_PASSES = "\"minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds\": 1";
    /**
     * Written by the state debugger callback and read by polling assertions, hence the
     * copy-on-write list.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private PamTestSupport support;

    @After
    public void tearDown() {
        Pam.adsStateDebugger = null;
        if (support != null) support.stop();
    }

    /**
     * Every unit but the auction ones (rpm 0.0) answers no fill; edits are pairs of text to
     * replace in demo.json.
     */
    private void start(String... edits) {
        support = new PamTestSupport(demo -> {
            // Every unit id written before "rpm" gains a -nofill suffix, and the second replace
            // undoes it for rpm 0.0, so "int-admob", "rpm": 2.0 becomes "int-admob-nofill", "rpm":
            // 2.0 while an auction unit keeps its id.
            demo = demo.replace("\", \"rpm\"", "-nofill\", \"rpm\"").replace("-nofill\", \"rpm\": 0.0", "\", \"rpm\": 0.0");
            // Edits come in find-and-replace pairs applied after the no-fill rewrite, so an odd
            // count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < edits.length; i += 2) demo = demo.replace(edits[i], edits[i + 1]);
            return demo;
        });
        Pam.adsStateDebugger = (unitId, state) -> states.add(unitId + " " + state);
        Pam.init(support.activity, "demo", "device-1", Pam.PrivacyConsent.UNKNOWN);
    }

    private List<JsonObject> results(String adType) {
        // Keeps only AR events for one ad type code; the tests pass "I" for interstitials and "R"
        // for rewarded videos.
        return support.backend.received("events").stream().filter(e -> e.get("en").getAsString().equals("AR")
                && e.get("at").getAsString().equals(adType)).collect(Collectors.toList());
    }

    private void awaitLoaded(AdType adType, String placement) {
        PamTestSupport.idleUntil(placement + " loaded", () -> Pam.isLoaded(adType, placement));
    }

    @Test
    public void mockAuctionWinnerLoadsWithItsBidPayload() {
        start("\"isInTestMode\": false", MOCK);
        awaitLoaded(AdType.INTERSTITIAL, "Level End");
        assertTrue(states.contains("int-fan-bid LOADED"));
        // The losing bidder is never asked to load.
        assertFalse(states.contains("int-ironsource-bid LOADING"));
        assertMockPayload(InterstitialAd.getLastBid());
        PamTestSupport.idleUntil("AR event", () -> !results("I").isEmpty());
        JsonObject ar = results("I").get(0);
        assertEquals("FAN", ar.get("AN0").getAsString());
        assertEquals(9.99, ar.get("AB0").getAsDouble(), 0.001);
    }

    @Test
    public void httpAuctionWinnerIsTheHighestBidAndLoadsAlone() {
        start();
        awaitLoaded(AdType.REWARDED_VIDEO, "Extra Life");
        // rv-fan-bid bids first at 9.0, rv-ironsource-bid second at 11.5.
        assertTrue(states.contains("rv-ironsource-bid LOADED"));
        assertFalse(states.contains("rv-fan-bid LOADING"));
        // Unless FAN wins, the AR event leaves FAN's price out.
        PamTestSupport.idleUntil("AR event", () -> !results("R").isEmpty());
        assertFalse(results("R").get(0).has("AB0"));
        // The second bid, 11.5, is still reported under AB1.
        assertEquals(11.5, results("R").get(0).get("AB1").getAsDouble(), 0);
    }

    @Test
    public void winnerIsTheFirstHighestBidAndOnlyTheAuctionSectionSortsByRpm() {
        AdUnitInfo a = unit("a", 1.0), b = unit("b", null), c = unit("c", 3.5);
        AuctionRunner.Bid high = new AuctionRunner.Bid(new AuctionRunner.Bidder(b, "t"), 5.0, "p");
        // b and c tie at 5.0; the winner is b, the first of them in list order, and the assertion
        // expects that same Bid object.
        assertEquals(high, new AuctionRunner.AuctionResult("x", List.of(new AuctionRunner.Bid(new AuctionRunner.Bidder(a, "t"), 2.0, "p"),
                high, new AuctionRunner.Bid(new AuctionRunner.Bidder(c, "t"), 5.0, "p"))).getWinningBid());
        // An empty bid list has no winner, so getWinningBid returns null.
        assertNull(new AuctionRunner.AuctionResult("x", new ArrayList<>()).getWinningBid());
        Map<WaterfallSection, List<AdUnitsManager.AdUnit>> sections = new EnumMap<>(WaterfallSection.class);
        sections.put(WaterfallSection.PRE_AUCTION, units(unit("pre", 0.5)));
        sections.put(WaterfallSection.AUCTION, units(a, b, c));
        sections.put(WaterfallSection.POST_AUCTION, units(unit("post", 9.0)));
        AdUnitsManager.Waterfall waterfall = new AdUnitsManager.Waterfall(sections);
        // Only AUCTION is sorted, by rpm from high to low with the null rpm last: c 3.5, a 1.0, b;
        // post stays after it despite its 9.0.
        waterfall.sortAuctionSection();
        List<String> order = new ArrayList<>();
        for (AdUnitsManager.AdUnit unit : waterfall) order.add(unit.getInfo().unitId);
        assertEquals(List.of("pre", "c", "a", "b", "post"), order);
    }

    @Test
    public void emptyResultRunsTheAuctionAgainAfterTheNoFillWait() {
        // Bidders of networks without a bidder token get no bid from the back end.
        start("\"network\": \"FAN\", \"adUnitType\": \"AUCTION\"", "\"network\": \"ADMOB\", \"adUnitType\": \"AUCTION\"",
                "\"network\": \"IRONSOURCE\", \"adUnitType\": \"AUCTION\"", "\"network\": \"ADMOB\", \"adUnitType\": \"AUCTION\"",
                "\"minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds\": 300", FAST_PASSES);
        // Counts interstitial auction requests; a second one shows the auction ran again after the
        // shortened wait.
        PamTestSupport.idleUntil("second auction", () -> support.backend.received("auction").stream()
                .filter(r -> r.get("adType").getAsString().equals("INTERSTITIAL")).count() >= 2);
        // With no bids, the first AR event has no AN0 entry.
        assertFalse(results("I").get(0).has("AN0"));
        assertFalse(states.contains("int-fan-bid LOADING"));
    }

    @Test
    public void showingTheWinnerRunsANewAuction() {
        start("\"isInTestMode\": false", MOCK);
        awaitLoaded(AdType.INTERSTITIAL, "Level End");
        PamTestSupport.idleUntil("AR event", () -> !results("I").isEmpty());
        // Counting first makes the next wait need an AR event sent after the show.
        final int before = results("I").size();
        Pam.showInterstitial("Level End");
        PamTestSupport.idleUntil("another AR event", () -> results("I").size() > before);
        // The winner reloads only with the new auction's bid.
        PamTestSupport.idleUntil("reloaded", () -> states.stream().filter("int-fan-bid LOADED"::equals).count() >= 2);
        assertMockPayload(InterstitialAd.getLastBid());
    }

    @Test
    public void expiryOfTheWinnerRunsANewAuction() {
        // Besides the mock and the short no-fill wait, adds an adExpirationTimeByNetwork entry of
        // 1000 ms, after which the winner turns NOT_LOADED and a second AR event follows.
        start("\"isInTestMode\": false", MOCK, "\"minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds\": 300", FAST_PASSES,
                "\"auctionTimeoutMs\": 5000", "\"auctionTimeoutMs\": 5000, \"adExpirationTimeByNetwork\": {\"F\": 1000}");
        PamTestSupport.idleUntil("winner expired", () -> states.contains("int-fan-bid NOT_LOADED"));
        PamTestSupport.idleUntil("second AR event", () -> results("I").size() == 2);
    }

    /**
     * The mock's payload: four alphanumerics, not the bidder token.
     */
    private static void assertMockPayload(String bid) {
        // The bid is the failure message, so a wrong payload or null shows in the report.
        assertTrue(bid, bid != null && bid.matches("[A-Za-z0-9]{4}"));
    }

    private static AdUnitInfo unit(String id, Double rpm) {
        AdUnitInfo info = new AdUnitInfo();
        info.unitId = id;
        info.rpm = rpm;
        return info;
    }

    private static List<AdUnitsManager.AdUnit> units(AdUnitInfo... infos) {
        List<AdUnitsManager.AdUnit> list = new ArrayList<>();
        // Units carry only their info and a NOT_LOADED state, enough for the ordering check.
        for (AdUnitInfo info : infos) list.add(new AdUnitsManager.AdUnit(info, null, AdUnitsManager.State.NOT_LOADED, 0));
        return list;
    }
}
