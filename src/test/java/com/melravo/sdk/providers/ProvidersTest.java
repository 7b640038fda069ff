/*
 * Robolectric tests of the per-network ad providers. Ten tests each serve the demo configuration
 * with every other network's units marked TEST and a chosen network init policy, start Pam, wait
 * until both default placements load, show an interstitial and then a rewarded video, and check
 * the public listener sequence and the network's back-end events and SDK version. The remaining
 * tests drive one AdProvider directly, built from a ProviderConfig and given a recording proxy
 * listener, to check no-fill mapping, an IronSource show timeout and the retry of a Unity init
 * that threw. await and idleFor move the main looper's clock forward so that delayed posts, such
 * as timeouts, run.
 */
package com.melravo.sdk.providers;

import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdState;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdUnitType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.PamTestSupport;
import com.melravo.sdk.providers.adcolony.AdColonyFullScreenAdProvider;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.fyber.FyberFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceHelper;
import com.melravo.sdk.providers.ironsource.IronSourceInterstitialProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static com.melravo.sdk.mediation.AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION;
import static com.melravo.sdk.mediation.AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD;
import static com.melravo.sdk.mediation.AdType.INTERSTITIAL;
import static com.melravo.sdk.mediation.AdType.REWARDED_VIDEO;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * A copy-on-write list, so the test can read it while listener callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private PamTestSupport support;

    @After
    public void tearDown() {
        // Each test creates support itself, so there is no @Before.
        support.stop();
    }

    /**
     * Arguments: the configuration key kept, the adapter name in listener events, the short id in
     * back-end events, the expected SDK version, and the init policy, alternated between tests so
     * both modes are exercised.
     */
    @Test public void admob() { loadAndShow("admob", "Admob", "A", "23.0.0", INIT_AD_NETWORKS_ON_CONSTRUCTION); }
    @Test public void gam() { loadAndShow("gam", "GAM", "G", "23.0.0", INIT_AD_NETWORKS_ON_FIRST_LOAD); }
    @Test public void fan() { loadAndShow("fan", "Facebook", "F", "6.17.0", INIT_AD_NETWORKS_ON_CONSTRUCTION); }
    @Test public void unity() { loadAndShow("unity", "Unity", "U", "3.7.5", INIT_AD_NETWORKS_ON_FIRST_LOAD); }
    @Test public void vungle() { loadAndShow("vungle", "Vungle", "V", "6.12.1", INIT_AD_NETWORKS_ON_CONSTRUCTION); }
    @Test public void ironSource() { loadAndShow("ironsource", "IronSource", "I", "7.9.0", INIT_AD_NETWORKS_ON_FIRST_LOAD); }
    @Test public void hyprmx() { loadAndShow("hyprmx", "HyprMX", "H", "5.4.5", INIT_AD_NETWORKS_ON_CONSTRUCTION); }
    @Test public void ogury() { loadAndShow("ogury", "Ogury", "O", "5.6.0", INIT_AD_NETWORKS_ON_FIRST_LOAD); }
    @Test public void fyber() { loadAndShow("fyber", "Fyber", "Y", "8.2.4", INIT_AD_NETWORKS_ON_CONSTRUCTION); }
    @Test public void adColony() { loadAndShow("adcolony", "AdColony", "C", "4.8.0", INIT_AD_NETWORKS_ON_FIRST_LOAD); }

    /**
     * Serves demo.json with every other network's unit moved to TEST (no provider, left out), so
     * both Default placements load the network's own unit, then shows an interstitial and a
     * rewarded video.
     */
    private void loadAndShow(String net, String adapter, String shortId, String version, AdNetworkInitializationMode mode) {
        // The regex matches each int- or rv- key other than the one for net followed by a quote,
        // then, on the same line, the network value, and replaces that upper-case value with TEST;
        // for gam, "int-admob" gets TEST while "int-gam" keeps its network. The policy key is
        // inserted just before isInTestMode.
        support = new PamTestSupport(demo -> demo
                .replaceAll("(\"(?:int|rv)-(?!" + net + "\")[a-z-]+\": \\{[^\\n]*?\"network\": \")[A-Z]+", "$1TEST")
                .replace("\"isInTestMode\": false", "\"adNetworksInitializationPolicy\": \"" + mode + "\", \"isInTestMode\": false"));
        // Each callback adds one string to heard; state changes are ignored so that only the show
        // sequence is compared.
        Pam.addAdsManagerListener(new AdsListener() {
            public void onClicked(String p, AdType t, String a, String s) { heard.add("clicked " + t + " " + a); }
            public void onClosed(String p, AdType t, String a, String s, boolean done) { heard.add("closed " + t + " " + a + " " + done); }
            public void onFailedToShow(String p, AdType t, String a, String s, AdError e) { heard.add("failed " + t + " " + a + " " + e); }
            public void onImpression(String p, AdType t, String a, String s) { heard.add("impression " + t + " " + a); }
            public void onOpened(String p, AdType t, String a, String s) { heard.add("opened " + t + " " + a); }
            public void onRewardedVideoCompleted(String p, String a, String s) { heard.add("completed " + a); }
            public void onStateChanged(String p, AdType t, AdState state, String s) { }
        });
        Pam.init(support.activity, "demo", "device-1", Pam.PrivacyConsent.NON_RESTRICTED);
        // Both default placements must be loaded before either show starts.
        await(net + " loaded", () -> Pam.isLoaded(INTERSTITIAL, "Default Interstitial") && Pam.isLoaded(REWARDED_VIDEO, "Default Rewarded"));
        Pam.showInterstitial("Default Interstitial");
        // ended counts closes and show failures, so the wait ends either way and a failure then
        // shows up in the assertEquals below.
        await(net + " interstitial shown", () -> ended() == 1);
        Pam.showRewardedVideo("Default Rewarded");
        await(net + " rewarded shown", () -> ended() == 2);
        // The interstitial closes with false; the rewarded video completes before it closes with
        // true.
        assertEquals(net, List.of("opened INTERSTITIAL " + adapter, "impression INTERSTITIAL " + adapter, "closed INTERSTITIAL " + adapter + " false",
                "opened REWARDED_VIDEO " + adapter, "impression REWARDED_VIDEO " + adapter, "completed " + adapter,
                "closed REWARDED_VIDEO " + adapter + " true"), heard);
        // The provider's own events, in the network context, carry the stand-in's SDK version.
        await(net + " events", () -> networkEvents(shortId, "R", version).contains("OC"));
        // The rewarded list differs only by ORC between OI and OC.
        assertEquals(net, List.of("LC", "OL", "SC", "OO", "OI", "OC"), networkEvents(shortId, "I", version));
        assertEquals(net, List.of("LC", "OL", "SC", "OO", "OI", "ORC", "OC"), networkEvents(shortId, "R", version));
    }

    private long ended() {
        // Counts callbacks that end a show, whether it closed or failed.
        return heard.stream().filter(e -> e.startsWith("closed") || e.startsWith("failed")).count();
    }

    /** The names of the network's events of the ad type up to the first close; each must carry version. */
    private List<String> networkEvents(String shortId, String adType, String version) {
        // Keeps the events of context N for this network and ad type; peek asserts the sv field on
        // each one, so a wrong version fails inside the stream with the short id in the message.
        List<String> names = support.backend.received("events").stream()
                .filter(e -> e.get("c").getAsString().equals("N") && e.get("an").getAsString().equals(shortId)
                        && e.get("at").getAsString().equals(adType))
                .peek(e -> assertEquals(shortId + " sv", version, e.get("sv").getAsString()))
                .map(e -> e.get("en").getAsString()).collect(Collectors.toList());
        // Events after the first OC are cut off, so later ones do not change the lists compared;
        // with no OC the whole list is returned.
        return names.contains("OC") ? names.subList(0, names.indexOf("OC") + 1) : names;
    }

    @Test
    public void noFillFailsTheLoadOnceWithTheErrorTheProviderMapsItTo() {
        support = new PamTestSupport();
        // Each provider gets a unit id containing nofill, a mix of interstitial and rewarded
        // configurations across eight networks.
        List<AdProvider> providers = List.of(
                new AdmobInterstitialProvider(config(INTERSTITIAL, AdNetworkType.ADMOB, "ca-app-pub-0~1", "ca-app-pub-0/nofill")),
                new FacebookRewardedVideoProvider(config(REWARDED_VIDEO, AdNetworkType.FAN, "1", "1_nofill")),
                new IronSourceInterstitialProvider(config(INTERSTITIAL, AdNetworkType.IRONSOURCE, "demoappkey1", "demoappkey1:interstitial:nofill")),
                new OguryFullScreenAdProvider(config(REWARDED_VIDEO, AdNetworkType.OGURY, "OGY-DEMO01", "nofill")),
                new FyberFullScreenAdProvider(config(INTERSTITIAL, AdNetworkType.FYBER, "100001", "nofill")),
                new UnityFullScreenAdProvider(config(REWARDED_VIDEO, AdNetworkType.UNITY, "1234567", "1234567:nofill")),
                new VungleFullScreenAdProvider(config(INTERSTITIAL, AdNetworkType.VUNGLE, "demo-vungle-app", "nofill")),
                new AdColonyFullScreenAdProvider(config(INTERSTITIAL, AdNetworkType.ADCOLONY, "appdemo0001", "vznofill")));
        for (AdProvider provider : providers) {
            List<String> calls = record(provider);
            provider.load(support.activity, null);
            await(provider.getName() + " no-fill", () -> !calls.isEmpty());
            // One more simulated second lets any second callback arrive, so the assertion checks
            // that the load failed exactly once.
            idleFor(1000);
            assertEquals(provider.getName(), List.of("onFailedToLoad NO_FILL"), calls);
        }
    }

    @Test
    public void ironSourceShowWithoutCallbackFailsAfterTheShowTimeoutAndLateCallbacksAreDropped() {
        support = new PamTestSupport();
        // The default AppMediationSettings give the timeout that the provider, built with defaults
        // through config, uses.
        long timeout = new AppMediationSettings().getIronSourceShowTimeoutMillis();
        AdProvider provider = new IronSourceRewardedVideoProvider(config(REWARDED_VIDEO, AdNetworkType.IRONSOURCE, "demoappkey1", "demoappkey1:rewarded:7"));
        List<String> calls = record(provider);
        provider.load(support.activity, null);
        await("loaded", () -> calls.contains("onLoaded"));
        // A proxy that ignores every call replaces the helper as the IronSource listener, so no
        // show callback reaches the provider.
        IronSource.setISDemandOnlyRewardedVideoListener((ISDemandOnlyRewardedVideoListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ISDemandOnlyRewardedVideoListener.class}, (p, m, a) -> null));
        try {
            provider.showAd(support.activity);
            // One millisecond short of the timeout, nothing beyond the load must have been
            // reported.
            idleFor(timeout - 1);
        } finally {
            // Restores the helper as listener so that the later load and show get their callbacks.
            IronSource.setISDemandOnlyRewardedVideoListener(IronSourceHelper.getInstance());
        }
        assertEquals(List.of("onLoaded"), calls);
        // The last millisecond reaches the timeout and the show fails with SHOW_FAILED.
        idleFor(1);
        assertEquals(List.of("onLoaded", "onFailedToShow SHOW_FAILED"), calls);
        // A close that arrives after the timeout, for instance 7 as named in the unit id, must not
        // reach the listener.
        IronSourceHelper.getInstance().onRewardedVideoAdClosed("7");
        // Zero runs tasks already due without moving the clock.
        idleFor(0);
        assertEquals(List.of("onLoaded", "onFailedToShow SHOW_FAILED"), calls);

        // A show whose callbacks come in time is not failed when the timeout elapses.
        calls.clear();
        provider.load(support.activity, null);
        await("loaded again", () -> calls.contains("onLoaded"));
        provider.showAd(support.activity);
        // Moving past the timeout after a show whose callbacks arrived must add no failure.
        idleFor(timeout + 1);
        assertEquals(List.of("onLoaded", "onOpened", "onImpression", "onRewardedVideoCompleted", "onClosed"), calls);
    }

    @Test
    public void unityInitThatThrowsOnFirstLoadIsRetriedByTheNextLoad() throws Exception {
        support = new PamTestSupport();
        // initStartTime and UnityAds.initialized are static, hence get(null) and set(null, ...);
        // both are reset before the provider is built.
        Field initStartTime = UnityFullScreenAdProvider.class.getDeclaredField("initStartTime");
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initStartTime.setAccessible(true);
        initialized.setAccessible(true);
        ((AtomicLong) initStartTime.get(null)).set(0);
        // With initStartTime zeroed and UnityAds marked uninitialized, the first load has to run
        // the init.
        initialized.set(null, false); // as in a new process
        AdProvider provider = new UnityFullScreenAdProvider(config(INTERSTITIAL, AdNetworkType.UNITY, "1234567", "1234567:video"));
        List<String> calls = record(provider);
        provider.load(support.activity.getApplicationContext(), null); // not an Activity: the init throws
        await("first load", () -> !calls.isEmpty());
        // The failed init is reported to the listener as NOT_CONFIGURED.
        assertEquals(List.of("onFailedToLoad NOT_CONFIGURED"), calls);
        calls.clear();
        // The retry needs the Activity; a success shows that the earlier throw left the init open
        // to a new attempt.
        provider.load(support.activity, null);
        await("second load", () -> !calls.isEmpty());
        assertEquals(List.of("onLoaded"), calls);
    }

    private ProviderConfig config(AdType adType, AdNetworkType network, String appId, String adUnitId) {
        // Every provider under test gets a REGULAR unit type, default settings and an empty list.
        return new ProviderConfig(support.activity, adType, network, appId, adUnitId, AdUnitType.REGULAR,
                new AppMediationSettings(), List.of());
    }

    /** Records each listener call by method name, with the AdError when it has one. */
    private static List<String> record(AdProvider provider) {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy returns null from every method; a != null covers methods without arguments.
        provider.setListener((AdListener) Proxy.newProxyInstance(AdListener.class.getClassLoader(), new Class<?>[]{AdListener.class},
                (p, m, a) -> {
                    // A first argument that is an AdError is appended, giving entries like
                    // "onFailedToLoad NO_FILL".
                    calls.add(m.getName() + (a != null && a[0] instanceof AdError ? " " + a[0] : ""));
                    return null;
                }));
        return calls;
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock by millis and runs each task that falls due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Like PamTestSupport.idleUntil, but moves the main looper's clock on, for delayed posts. */
    private static void await(String what, BooleanSupplier condition) {
        PamTestSupport.idleUntil(what, () -> {
            // Each poll moves the clock 100 ms, so a delayed post is reached after enough polls.
            idleFor(100);
            return condition.getAsBoolean();
        });
    }
}
