/*
 * Robolectric tests of the mediation layer: waterfall fallback, rule resolution, load policies,
 * impression capping and the instructions store. Each test builds a PamTestSupport, optionally
 * from a string edit of the demo configuration through restart, whose back end records the events
 * the SDK posts. The tests then drive the plugin, a WaterfallResolver, a Capping, an
 * InstructionsStore or an AdUnitsManager, and poll with PamTestSupport.idleUntil until an expected
 * status or back-end event appears. Manager internals are read through getTestingState by index,
 * and tearDown destroys any started manager before stopping the support.
 */
package com.melravo.sdk.mediation;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melravo.sdk.common.Config;
import com.melravo.sdk.unity.PamUnityPlugin;
import com.melravo.sdk.unity.PamUnityPluginListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /**
     * Registers AdUnitInfoDeserializer so that the hand-written JSON in the resolver and capping
     * tests is parsed into AdUnitInfo the same way the SDK parses it.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(AdUnitInfo.class, new AdUnitInfoDeserializer()).create();
    private PamTestSupport support;
    /**
     * Set only by startManager, so it stays null in tests that never start a manager, and tearDown
     * then skips destroying it.
     */
    private AdUnitsManager manager;

    @Before
    public void setUp() {
        support = new PamTestSupport();
    }

    @After
    public void tearDown() {
        // Destroys the manager before stopping the support, so the manager is shut down before its
        // back end goes away.
        if (manager != null) manager.destroyForTesting();
        support.stop();
    }

    /**
     * The edit takes the demo configuration text and returns the text to use; the old support is
     * stopped first so only one back end is live at a time.
     */
    private void restart(UnaryOperator<String> edit) {
        support.stop();
        support = new PamTestSupport(edit);
    }

    /** Whether the back end got an event with these key-value pairs. */
    private boolean sent(String... pairs) {
        // Pairs alternate key and value, so sent("en", "OF", "re", "OVER_CAP") matches any event
        // holding both; a missing key fails the match, extra keys are ignored, and an odd count of
        // arguments throws on pairs[i + 1].
        return support.backend.received("events").stream().anyMatch(e -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!e.has(pairs[i]) || !e.get(pairs[i]).getAsString().equals(pairs[i + 1])) return false;
            }
            return true;
        });
    }

    private void startManager() {
        // The product id goes on the shared InstructionsStore before initialize, which the manager
        // needs in order to fetch instructions.
        InstructionsStore.get().setProductId("demo");
        manager = new AdUnitsManager();
        // The proxy answers every listener call with null, so the manager's callbacks are ignored;
        // these tests read its state instead.
        manager.initialize(support.activity, (AdsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdsListener.class}, (proxy, method, args) -> null));
    }

    @SuppressWarnings("unchecked")
    private <T> T state(int i) {
        // By the callers' use, index 1 holds the set of AdUnitInfo in force and index 2 the
        // placements by name; the cast is unchecked, so a wrong T fails only where the caller uses
        // the value.
        return (T) manager.getTestingState()[i];
    }

    private AdUnitsManager.Placement placement(String name) {
        return this.<Map<String, AdUnitsManager.Placement>>state(2).get(name);
    }

    /**
     * The condition reads manager state that SDK threads may change during the read, and placement
     * returns null before the placement exists; either exception counts as false, so idleUntil
     * polls again instead of failing.
     */
    private static BooleanSupplier racy(BooleanSupplier condition) {
        return () -> { try { return condition.getAsBoolean(); } catch (ConcurrentModificationException | NullPointerException e) { return false; } };
    }

    @Test
    public void noFillFirstUnitFallsBackToNextUnitThatMakesPlacementAvailable() {
        // Adds the -nofill suffix to that unit id, which the assertions below expect to make
        // network A's unit fail to fill.
        restart(demo -> demo.replace("2000000001\"", "2000000001-nofill\""));
        List<String> states = new ArrayList<>();
        PamUnityPluginListener listener = (PamUnityPluginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PamUnityPluginListener.class}, (proxy, method, args) -> {
                    // Records the placement and its state, as "Level End AVAILABLE"; the other
                    // arguments are dropped.
                    if (method.getName().equals("onStatusChange")) states.add(args[0] + " " + args[2]);
                    return null;
                });
        PamUnityPlugin.init(support.activity, "demo", "device-1", 1, listener);
        PamTestSupport.idleUntil("Level End available", () -> states.contains("Level End AVAILABLE"));
        // Waits for network G's OL event, then checks that network A sent OF and never OL, so the
        // placement became available through the next unit.
        PamTestSupport.idleUntil("GAM loaded", () -> sent("en", "OL", "c", "N", "an", "G", "at", "I"));
        assertTrue(sent("en", "OF", "c", "N", "an", "A", "at", "I"));
        assertFalse(sent("en", "OL", "c", "N", "an", "A", "at", "I"));
    }

    @Test
    public void resolverPicksFirstRuleForPlacementAndConnectionTypeAndDropsUnknownSources() {
        // Single quotes are swapped for double quotes after the text is built; the first rule
        // lists its sections out of order and names a source, gone, that is not among the sources.
        MediationInstructions mi = GSON.fromJson(("{'interstitial': {'sources': {'a': {'unitId': 'a'}, 'b': {'unitId': 'b'}, 'c': {'unitId': 'c'}},"
                + " 'rules': [{'waterfallId': 'le-wifi', 'placements': ['Level End'], 'connectionTypes': ['wifi'],"
                + "   'sections': {'POST_AUCTION': ['c'], 'AUCTION': ['b', 'gone'], 'PRE_AUCTION': ['a']}},"
                + "  {'waterfallId': 'cellular', 'connectionTypes': ['cellular'], 'sections': {'PRE_AUCTION': ['b']}},"
                + "  {'waterfallId': 'any', 'placements': []}]},"
                + " 'rewarded': {'rules': [{'waterfallId': 'rv'}]}}").replace('\'', '"'), MediationInstructions.class);
        ConnectivityManager connectivity = support.activity.getSystemService(ConnectivityManager.class);
        // Marks the active network as connected Wi-Fi, so Connectivity.getConnectionType yields
        // the type that the first rule's wifi filter matches.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WaterfallResolver resolver = new WaterfallResolver(mi);

        WaterfallResolver.Result result = resolver.resolve("Level End", Connectivity.getConnectionType(support.activity), AdType.INTERSTITIAL);
        assertEquals("le-wifi", result.waterfallId);
        // Sections come back ordered PRE_AUCTION, AUCTION, POST_AUCTION although the JSON lists
        // them in reverse, and AUCTION holds only b because the unknown source is dropped.
        assertEquals(List.of(WaterfallSection.PRE_AUCTION, WaterfallSection.AUCTION, WaterfallSection.POST_AUCTION), new ArrayList<>(result.sections.keySet()));
        assertEquals(List.of(List.of("a"), List.of("b"), List.of("c")), result.sections.values().stream()
                .map(infos -> infos.stream().map(info -> info.unitId).collect(Collectors.toList())).collect(Collectors.toList()));
        // Cellular fails the first rule's wifi filter, so the second rule wins; it names no
        // placements and so matches Level End.
        assertEquals("cellular", resolver.resolve("Level End", "cellular", AdType.INTERSTITIAL).waterfallId);
        // Extra Life fails the first rule on placement and the second on connection type; the
        // third matches with its empty placement list.
        assertEquals("any", resolver.resolve("Extra Life", "wifi", AdType.INTERSTITIAL).waterfallId);
        // Rewarded video has its own rule list, so its single rule with no filters applies
        // whatever the placement and connection.
        assertEquals("rv", resolver.resolve("Level End", "wifi", AdType.REWARDED_VIDEO).waterfallId);
    }

    @Test
    public void loadPolicyOneKeepsOneUnitActiveAndTwoKeepsTwoUnderDefaultSettings() {
        // The regex removes the mediationSettings block up to its first closing brace so defaults
        // apply, and the rewarded placement's load policy goes from ONE to TWO.
        restart(demo -> demo.replaceAll("\"mediationSettings\": \\{[^}]*},", "")
                .replace("\"REWARDED_VIDEO\", \"loadPolicy\": \"ONE\"", "\"REWARDED_VIDEO\", \"loadPolicy\": \"TWO\""));
        startManager();
        PamTestSupport.idleUntil("both loaded", racy(() -> placement("Level End").hasLoadedAd() && placement("Extra Life").hasLoadedAd()));
        // After both placements have a loaded ad, 500 ms of wall time pass so any further loads
        // the policy allows can start before units are counted.
        long settled = System.currentTimeMillis() + 500;
        PamTestSupport.idleUntil("settled", () -> System.currentTimeMillis() > settled);
        // Level End keeps policy ONE, one active unit; Extra Life now has TWO.
        assertEquals(1, placement("Level End").countActiveUnits());
        assertEquals(2, placement("Extra Life").countActiveUnits());
    }

    @Test
    public void cappingCountsImpressionsAcrossRestartsAndOverCapUnitIsNotLoaded() {
        // Only the first unit has a cap, of 2 impressions; the second has none.
        AdUnitInfo capped = GSON.fromJson("{\"unitId\": \"capped\", \"cap\": 2}", AdUnitInfo.class);
        AdUnitInfo free = GSON.fromJson("{\"unitId\": \"free\"}", AdUnitInfo.class);
        AdUnitsManager.AdUnit cappedUnit = new AdUnitsManager.AdUnit(capped, null, AdUnitsManager.State.NOT_LOADED, 0);
        AdUnitsManager.AdUnit freeUnit = new AdUnitsManager.AdUnit(free, null, AdUnitsManager.State.NOT_LOADED, 0);
        Capping capping = Capping.create(support.activity);
        // Three impressions of the uncapped unit must not count toward the capped unit, since
        // counts are kept per unit.
        for (int i = 0; i < 3; i++) capping.registerImpression(freeUnit);
        capping.registerImpression(cappedUnit);
        // One impression is below the cap of 2; the next one reaches it.
        assertTrue(capping.isAllowed(cappedUnit));
        capping.registerImpression(cappedUnit);
        // A new Capping from the same context still sees both impressions, so counts outlive the
        // instance that recorded them.
        assertFalse(Capping.create(support.activity).isAllowed(cappedUnit));
        assertTrue(capping.isAllowed(freeUnit));

        // The over-cap unit holds its slot until its load times out, after one second here.
        restart(demo -> demo.replace("\"rpm\": 12.0", "\"rpm\": 12.0, \"cap\": 0")
                .replace("\"loadAdTimeoutSeconds\": 15", "\"loadAdTimeoutSeconds\": 1"));
        // With cap 0 the unit is over cap before any impression; the 1 s load timeout lets the
        // waterfall move on quickly.
        startManager();
        PamTestSupport.idleUntil("next unit", () -> sent("en", "OL", "c", "N", "an", "G", "at", "I"));
        // The assertions expect the over-cap unit to be network A's: it reports OF with reason
        // OVER_CAP and no LC event.
        assertTrue(sent("en", "OF", "re", "OVER_CAP"));
        assertFalse(sent("en", "LC", "c", "N", "an", "A", "at", "I"));
    }

    @Test
    public void storeFetchesAgainOnlyAfterRefreshTimeAndKeepsInstructionsWhileFetchFails() throws Exception {
        // Inserts a 300 ms minimum refresh interval just before the isInTestMode key of the
        // configuration.
        UnaryOperator<String> fastRefresh = demo -> demo.replace("\"isInTestMode\"", "\"minimumTimeBetweenInstructionsRefreshMills\": 300, \"isInTestMode\"");
        restart(fastRefresh);
        // A second back end serves the same configuration with Level End renamed Level Start;
        // switching Config.serverUrl picks which one the store fetches from.
        PamTestSupport changed = new PamTestSupport(demo -> fastRefresh.apply(demo).replace("Level End", "Level Start"));
        try {
            InstructionsStore store = new InstructionsStore();
            store.setProductId("demo");
            Config.serverUrl = support.backend.baseUrl();
            MediationInstructions first = store.getInstructions();
            Config.serverUrl = changed.backend.baseUrl();
            // Within 300 ms of the first fetch the store returns the same object without fetching,
            // even though the URL now points to the changed back end.
            assertSame(first, store.getInstructions());
            // 400 ms exceeds the 300 ms refresh interval, so the next call fetches from the
            // changed back end.
            Thread.sleep(400);
            MediationInstructions second = store.getInstructions();
            assertNotEquals(first, second);
            // Index 4 relies on the order of placements in the demo configuration.
            assertEquals("Level Start", second.getPlacements().get(4).placementName);
            // Port 1 on the loopback address is expected to refuse connections, so the next
            // refresh fails and the store keeps what it already has.
            Config.serverUrl = "http://127.0.0.1:1";
            Thread.sleep(400);
            assertSame(second, store.getInstructions());
            // A changed product id leaves no instructions in force, and with the server still
            // unreachable the fetch throws IOException.
            store.setProductId("unknown");
            assertThrows(IOException.class, store::getInstructions);
        } finally {
            // Only the second back end is stopped here; tearDown stops the first.
            changed.backend.stop();
        }
    }

    @Test
    public void managerBacksOffWhileNoInstructionsThenAppliesChangedUnitsAndPlacements() throws InterruptedException {
        // The changed configuration renames Level End's unit to interstitial2, gives Level End
        // policy TWO and turns off preload for Extra Life.
        PamTestSupport changed = new PamTestSupport(demo -> demo.replace("demo/interstitial\"", "demo/interstitial2\"")
                .replace("\"Level End\", \"adType\": \"INTERSTITIAL\", \"loadPolicy\": \"ONE\"", "\"Level End\", \"adType\": \"INTERSTITIAL\", \"loadPolicy\": \"TWO\"")
                .replace("\"ONE\", \"isPreload\": true}\n", "\"ONE\", \"isPreload\": false}\n")); // Extra Life
        try {
            // Config.serverUrl is static, so it is set explicitly in case an earlier test left
            // another URL.
            Config.serverUrl = support.backend.baseUrl();
            startManager();
            PamTestSupport.idleUntil("loaded", racy(() -> placement("Level End").hasLoadedAd()));
            // An unreachable server plus a reset product id leave the manager with no instructions
            // in force and none it can fetch.
            Config.serverUrl = "http://127.0.0.1:1";
            InstructionsStore.get().setProductId("demo"); // none in force and none to fetch
            Robolectric.buildActivity(android.app.Activity.class).setup(); // a resume runs a pass
            // Lets the failed pass happen while the server is still unreachable, before the
            // changed back end becomes reachable.
            Thread.sleep(500);
            Config.serverUrl = changed.backend.baseUrl();
            long soon = System.currentTimeMillis() + 5000; // the first retry comes after 2 s
            // The wall-clock deadline also ends the wait, so a missing retry shows up as the
            // assertion failure below instead of an idleUntil timeout.
            PamTestSupport.idleUntil("retried", racy(() -> placement("Level End").getLoadPolicy() == LoadPolicy.TWO || System.currentTimeMillis() > soon));
            assertEquals(LoadPolicy.TWO, placement("Level End").getLoadPolicy());
            // With preload off, Extra Life is expected to have no placement at all.
            assertNull(placement("Extra Life"));
            // The unit set must hold the renamed unit and no longer the old one.
            List<String> ids = this.<Set<AdUnitInfo>>state(1).stream().map(i -> i.adUnitId).collect(Collectors.toList());
            assertTrue(ids.contains("/1000001/demo/interstitial2"));
            assertFalse(ids.contains("/1000001/demo/interstitial"));
        } finally {
            changed.backend.stop();
        }
    }
}
