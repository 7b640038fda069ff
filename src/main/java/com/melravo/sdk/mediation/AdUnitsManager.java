/*
 * Runs the ad mediation state machine. It turns fetched mediation instructions into ad units and
 * into placements with ordered waterfalls. It then runs updateAdUnits again and again on one
 * scheduled worker thread to time out, expire, load and show units. Periodic passes, scheduled
 * reruns, activity resumes, show requests, auction results and adapter callbacks (through
 * AdUnitListener) all queue their work on that worker, while adapter load and show calls and app
 * listener calls are posted to the main thread. Auction results set the rpm of auction-type units
 * and re-sort the auction section of the waterfalls before starting another pass. initialize must
 * run before anything else, because it supplies the activity, the listener and the capping that
 * every later pass uses.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.Config;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Diagnostics;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.common.StringGenerator;
import com.melravo.sdk.common.StringSanitizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import static com.melravo.sdk.common.HandledExceptionKeys.REPORTED_EXCEPTION;
import static com.melravo.sdk.common.HandledExceptionKeys.UNEXPECTED_EXCEPTION;
import static com.melravo.sdk.mediation.AdUnitType.AUCTION;
import static com.melravo.sdk.mediation.AdUnitsManager.State.CLOSED;
import static com.melravo.sdk.mediation.AdUnitsManager.State.LOADED;
import static com.melravo.sdk.mediation.AdUnitsManager.State.LOADING;
import static com.melravo.sdk.mediation.AdUnitsManager.State.LOAD_TIMED_OUT;
import static com.melravo.sdk.mediation.AdUnitsManager.State.NOT_LOADED;
import static com.melravo.sdk.mediation.AdUnitsManager.State.NO_FILL;
import static com.melravo.sdk.mediation.AdUnitsManager.State.SHOWING;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Keeps exactly one AdUnit in adUnits for every key in adUnitInfos: updateInstructions adds and
 * removes both together, and the loops in updateAdUnits call adUnits.get(info) without null checks
 * because they rely on that pairing.
 */
public class AdUnitsManager {

    /**
     * Retry backoff used while mediation instructions are unavailable.
     */
    private static Backoff retryBackoff = new Backoff(2, 120);
    /**
     * A single-threaded scheduler that runs update passes, auction results and adapter callbacks
     * one after another, so the maps and fields below are changed from one thread without locks.
     */
    private final ScheduledExecutorService worker;
    /**
     * The keys of adUnits kept as a set; updateAdUnits walks this set and looks each key up in
     * adUnits.
     */
    private final Set<AdUnitInfo> adUnitInfos;
    /**
     * Holds the units of both rewarded and interstitial sources. A unit is shared by every
     * placement whose waterfall lists its info, so one state change is seen by all of those
     * placements.
     */
    private final Map<AdUnitInfo, AdUnit> adUnits;
    /**
     * Last availability state reported for each placement
     */
    private final Map<Placement, AdState> adStates;
    /**
     * Keeps track of states of placements, used to fire correct state change notifications
     */
    private final Map<Placement, State> placementStates;
    /**
     * Placements keyed by name. Only the preload placements of the applied instructions are kept,
     * and the reserved default and quickfill names used by findPlacement and
     * findQuickfillPlacement must match keys here.
     */
    private final Map<String, Placement> placements;
    /**
     * The app listener; every call to it is posted to the main thread.
     */
    private AdsListener adsListener;
    /**
     * The activity passed to initialize, used to create adapters, to load and show ads and to read
     * the connection type.
     */
    private Activity activity;
    /**
     * Set by requestShow and consumed by the next pass, which handles the request and then returns
     * without running the load steps.
     */
    private volatile PendingShow pendingShow;
    /**
     * Non-null from the moment a show starts until the adapter reports a close or a show failure.
     * While it is set, new instructions are not applied and further show requests fail.
     */
    private ShowingAd showingAd;
    /**
     * The last applied instructions; each pass compares them with freshly fetched ones to decide
     * whether to rebuild units and placements.
     */
    private MediationInstructions instructions;
    /**
     * Replaced on every instructions update; a no-argument Auction is used when the instructions
     * carry no auction data.
     */
    private Auction auction;
    /**
     * Created in initialize; it is asked before each load and told of each impression.
     */
    private Capping capping;
    /**
     * Checked together with Config.testMode by updateAdUnits and by every adapter callback, which
     * turns them into no-ops after destroyForTesting.
     */
    private boolean destroyed; // Used for testing
    /**
     * Called in the end of the auction.
     */
    private AuctionRunner.AuctionListener auctionListener = new AuctionRunner.AuctionListener() {
        @Override
        public void onResult(final AuctionRunner.AuctionResult result) {
            // Result handling moves onto the worker, so rpm updates and sorting never interleave
            // with a pass that reads the same units.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    final AuctionRunner.Bid winner = result.getWinningBid();
                    Logger.debug(result.getAdType() + " WINNER: " + (winner != null ? winner.toString() : "no winner"));
                    // When the auction had no bidders at all, another auction for this ad type is
                    // scheduled after the no-fill retry delay; the rest of the handling still
                    // runs.
                    if (result.getBidders().isEmpty()) {
                        int seconds = getNoFillRetrySeconds();
                        Logger.info("No bidders in auction, scheduling a new auction in " + seconds + " seconds.");
                        worker.schedule(new Runnable() {
                            @Override
                            public void run() {
                                auction.start(result.getAdType(), auctionListener);
                            }
                        }, seconds, SECONDS);
                    }

                    // Reset the rpm of auction ad units of this ad type
                    for (AdUnitInfo info : adUnitInfos) {
                        // Zeroing every auction unit of this type first leaves only the winner
                        // with a positive rpm, so hasAuctionRpm lets just that unit load with the
                        // bid token. Example: units A and B at 3.0 and 1.5, winner B at 2.0, gives
                        // A=0.0 and B=2.0.
                        if (info.adUnitType == AUCTION && info.adType == result.getAdType()) {
                            info.rpm = 0.0;
                        }
                    }
                    if (winner != null) {
                        // The winner's price becomes its unit rpm, and the waterfall sort uses
                        // that rpm to order the auction section.
                        winner.getBidder().getAdUnitInfo().rpm = winner.getPrice();
                        Logger.verbose("Winner is: " + winner);
                    }

                    // Re-sort the waterfalls of the winner's ad type by the new rpm values
                    for (Placement placement : placements.values()) {
                        // Only placements of the winner's ad type are re-sorted; when there is no
                        // winner the loop skips every placement.
                        if (winner == null || winner.getBidder().getAdUnitInfo().adType != placement.getAdType()) {
                            continue;
                        }
                        placement.sortWaterfall();
                    }

                    // A fresh pass starts loading the winning unit now that it has a positive rpm.
                    runAdUnitsAsync();

                }
            });
        }
    };

    /**
     * The entry point of every update pass, whether periodic, scheduled or triggered. Catching
     * Throwable keeps a failing pass from escaping, which for the fixed-delay periodic task would
     * otherwise suppress all of its later runs.
     */
    public Runnable adUnitsRunner = new Runnable() {
        @Override
        public void run() {
            try {
                updateAdUnits();
            } catch (Throwable error) {
                CrashReporter.getInstance().report(UNEXPECTED_EXCEPTION, "handleAdUnitsRunner", error);
            }
        }
    };

    public AdUnitsManager() {
        // Tasks submitted for immediate execution run on this one named thread in submission
        // order; scheduled tasks run when their delay is up.
        worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "adUnitsWorker");
            }
        });
        adUnitInfos = new HashSet<>();
        adUnits = new HashMap<>();
        adStates = new HashMap<>();
        placementStates = new HashMap<>();
        placements = new HashMap<>();
    }

    /**
     * Builds a compact dump of all unit states sorted by unit id, for example
     * AdUnitsManager{a->LOADED,b->NO_FILL}, which is logged at the end of each pass.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    @Override
    public String toString() {
        String debug = "";

        // A copy is sorted, which leaves the map alone and makes the output stable from pass to
        // pass.
        List<AdUnit> adUnitList = new LinkedList<>(adUnits.values());
        Collections.sort(adUnitList, new Comparator<AdUnit>() {
            @Override
            public int compare(AdUnit a, AdUnit b) {
                return a.getInfo().unitId.compareTo(b.getInfo().unitId);
            }
        });

        for (AdUnit adUnit : adUnitList) {
            debug += adUnit.info.unitId + "->" + adUnit.state.name() + ",";
        }
        // Remove last ","
        debug = debug.replaceAll(",$", "");

        return "AdUnitsManager{" +
                debug +
                '}';
    }

    /**
     * Never returns null. It falls back to default-constructed settings both before any
     * instructions are applied and when the instructions carry none, so callers can chain getters.
     */
    private AppMediationSettings getSettings() {
        if (null == instructions) {
            Logger.verbose();
            return new AppMediationSettings();
        }
        AppMediationSettings settings = instructions.getMediationSettings();
        if (null == settings) {
            Logger.warn("empty mediation settings");
            settings = new AppMediationSettings();
        }
        return settings;
    }

    /**
     * Reads the no-fill wait from freshly fetched instructions rather than from the applied ones.
     * It returns the 300-second default whenever anything in the chain throws, including when
     * fetchInstructions returns null.
     */
    private int getNoFillRetrySeconds() {
        int seconds = (int) MINUTES.toSeconds(5);

        try {
            seconds = fetchInstructions().getMediationSettings().getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds();
        } catch (Throwable error) {
            CrashReporter.getInstance()
                    .report(REPORTED_EXCEPTION, "Failed getting mediation instructions for AdUnitsManager init, "
                            + "will use default retry timeout", error);
        }

        return seconds;
    }

    /**
     * Wall-clock milliseconds, used as the starting stateChangedAt of new units.
     */
    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Queues an immediate pass. Once the worker has been shut down the rejection is swallowed, so
     * adapter callbacks and lifecycle hooks that call this never throw.
     */
    private void runAdUnitsAsync() {
        try {
            worker.execute(adUnitsRunner);
        } catch (RejectedExecutionException ignore) {
            // Ignored: the worker no longer accepts tasks
        }
    }

    /**
     * True when the quickfill placement of the type, or any placement of that type, holds a LOADED
     * unit, judged by the states the last pass left.
     */
    boolean isAvailable(AdType adType) {
        if (isQuickfillLoaded(adType)) {
            return true;
        }

        for (Placement placement : placements.values()) {
            if (placement.getAdType() != adType) {
                continue;
            }
            if (isPlacementLoaded(placement)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only records the request. A second call before the worker runs replaces the first, and the
     * pass that handles the request skips all load and notification steps.
     */
    void requestShow(String placementName, AdType adType) {
        pendingShow = new PendingShow(placementName, adType);
        runAdUnitsAsync();
    }

    /**
     * Used for testing - give tests access to some of the fields
     */
    Object[] getTestingState() {
        // Outside test mode the internals are never exposed.
        if (Config.testMode) {
            return new Object[]{this, adUnitInfos, placements,};
        } else {
            return null;
        }
    }

    /**
     * One pass of the state machine, run on the worker. The order matters: refresh the
     * instructions; serve a pending show and stop; then age out NO_FILL, LOADING, LOAD_TIMED_OUT
     * and expired LOADED units, so the load step sees the units freed in this pass; then start
     * loads; and last, send placement notifications that reflect the loads just started.
     */
    void updateAdUnits() {
        // After destroyForTesting the collections are being cleared, so passes stop here.
        if (Config.testMode && destroyed) {
            return;
        }

        final Diagnostics diag = Diagnostics.get();
        Logger.debug();

        // Make sure instructions are up to date
        final MediationInstructions mi = fetchInstructions();
        // Without instructions nothing else can be evaluated. The shared static backoff grows and
        // a single retry pass is scheduled; getDelayMs is divided by 1000 and truncated, so a 2500
        // ms delay retries after 2 seconds.
        if (null == mi) {
            retryBackoff.increase();
            int seconds = (int) (retryBackoff.getDelayMs() / 1000);
            Logger.info("Could not get MI. retrying in " + seconds);
            scheduleRun(seconds);
            return;
        }
        retryBackoff.reset();

        // Update instructions if they have changed and no ad is showing
        if (!mi.equals(instructions)) {
            // Waiting while an ad shows keeps the showing unit's adapter from being destroyed
            // mid-show. The new instructions are applied on a later pass, because the comparison
            // keeps failing until they are.
            if (showingAd == null) {
                Logger.verbose("Updating mediation instructions");
                updateInstructions(mi);
            }
        }

        // Make the show request
        final PendingShow handledShow = pendingShow;
        if (handledShow != null) {
            // The finally block clears the handled request on every exit, including the early
            // returns, so each show request is tried exactly once; a newer one waits for its pass.
            try {
                final Placement showingPlacement = findPlacement(handledShow.placementName, handledShow.adType);
                // findPlacement already falls back to the default placement of the type. If that
                // is missing too, the request is dropped without telling the app.
                if (showingPlacement == null) {
                    return;
                }
                if (showingAd != null) {
                    // Possible case: call show two times before callback has been called
                    notifyShowFailed(showingPlacement, "show called while placement is showing");
                    return;
                }
                boolean isQuickfillUsed = false;
                // The requested placement's own loaded unit comes first. Only when it has none is
                // the quickfill placement of the same ad type tried, and the show is still
                // reported under the requested placement.
                AdUnit adUnit = showingPlacement.findLoadedUnit();
                if (adUnit == null) {
                    Placement quickfillPlacement = findQuickfillPlacement(handledShow.adType);
                    if (quickfillPlacement != null) {
                        adUnit = quickfillPlacement.findLoadedUnit();
                        isQuickfillUsed = true;
                    }
                }
                if (adUnit != null) {
                    // showingAd is set and the unit moved to SHOWING before the adapter call is
                    // posted, so a close or failure callback handled on the worker later finds
                    // both in place. A unit with a positive auction rpm also makes auction.cancel
                    // run for its ad type.
                    showingAd = new ShowingAd(showingPlacement, adUnit, adUnit.adapter.getName(), isQuickfillUsed, false);
                    adUnit.setState(SHOWING, null);
                    final boolean hasAuctionRpm = hasAuctionRpm(adUnit.info);
                    if (hasAuctionRpm) {
                        auction.cancel(adUnit.getInfo().adType);
                    }
                    this.sendEvent("SC", showingPlacement);
                    final AdUnit shownUnit = adUnit;
                    // Adapter show calls are made on the main thread, using the activity given to
                    // initialize.
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            shownUnit.getAdapter().showAd(activity);
                        }
                    });
                } else {
                    notifyShowFailed(showingPlacement, "show called but placement is not loaded");
                }
            } finally {
                if (pendingShow == handledShow) pendingShow = null; // Consume the pending show
            }
            // A pass that handled a show request ends here. Loading and notifications wait for the
            // next pass, which the adapter callbacks or the periodic task will queue.
            return;
        }

        // Clear NO_FILL ad units that passed their retry timeout
        for (AdUnitInfo info : adUnitInfos) {
            AdUnit adUnit = adUnits.get(info);
            // A NO_FILL unit becomes loadable again once it has stayed in that state for the
            // no-fill wait. With 300 seconds, a unit marked NO_FILL at t=0 is reset by the first
            // pass at or after t=300.
            if (adUnit.getState() == NO_FILL) {
                final int needToWaitInSeconds = getNoFillRetrySeconds();
                if (adUnit.elapsedSeconds() >= needToWaitInSeconds) {
                    final String reason = "reload timeout expired";
                    adUnit.setState(NOT_LOADED, reason);
                }
            }
        }

        // The same value serves as the delay of the follow-up pass and as how long a unit stays
        // LOAD_TIMED_OUT before it can load again.
        final int retryHangedLoadAfterSeconds = getSettings().getRetryHangedLoadAfterSeconds();

        // Mark loads that took longer than the network's load timeout as LOAD_TIMED_OUT
        for (AdUnitInfo info : adUnitInfos) {
            AdUnit adUnit = adUnits.get(info);

            // The load timeout is set per network, so units in one placement can time out at
            // different moments.
            final int loadTimeoutSeconds = getSettings().getLoadAdTimeoutSecondsByNetwork(adUnit.getInfo().network);

            if (adUnit.getState() == LOADING) {
                // elapsedSeconds counts from the switch to LOADING. With a 30-second timeout, a
                // load started at t=0 is marked timed out by the first pass at t>=30; a later
                // onLoaded or onFailedToLoad still replaces that state.
                final boolean expired = adUnit.elapsedSeconds() >= loadTimeoutSeconds;
                if (expired) {
                    adUnit.setState(LOAD_TIMED_OUT, "load timeout expired");
                    // Schedules the pass that will move this unit back to NOT_LOADED once the
                    // hanged-load window has passed.
                    scheduleRun(retryHangedLoadAfterSeconds);
                }
            }
        }

        // Set LOAD_TIMED_OUT units back to NOT_LOADED after the configured retry time
        for (AdUnitInfo info : adUnitInfos) {
            AdUnit adUnit = adUnits.get(info);
            // This step runs after the timeout step and before the load step in the same pass.
            if (adUnit.getState() == LOAD_TIMED_OUT) {
                final int resetAfterTimeoutSeconds = retryHangedLoadAfterSeconds;
                // With a 60-second window, a unit timed out at t=30 returns to NOT_LOADED at t>=90
                // and can be reloaded in that same pass's load step.
                final boolean expired = adUnit.elapsedSeconds() >= resetAfterTimeoutSeconds;
                if (expired) {
                    adUnit.setState(NOT_LOADED, "timed_out for too long");
                }
            }
        }

        // Clear LOADED ads that passed their expiration time
        for (AdUnitInfo info : adUnitInfos) {
            AdUnit adUnit = adUnits.get(info);
            // -1 turns expiry off for the network; any other value is read as milliseconds.
            long adExpiration = getSettings().getAdExpirationTimeByNetwork(adUnit.getInfo().network);

            if (adExpiration == -1) {
                continue;
            }

            // Expiration time is in seconds
            int expiration = (int) (adExpiration / 1000);

            // Values below 1000 ms truncate to 0 seconds and are skipped, so sub-second
            // expirations never expire an ad.
            if (expiration <= 0) {
                continue;
            }

            // An adExpiration of 3600000 gives 3600 seconds, so a unit LOADED at t=0 becomes
            // NOT_LOADED at the first pass with t>=3600.
            if ((adUnit.getState() == LOADED)
                    && (adUnit.elapsedSeconds() >= expiration)) {
                adUnit.setState(NOT_LOADED, "ad expired");
                // When an expired ad carries a positive auction rpm, auction.discard is called for
                // its ad type.
                final boolean markDiscarded = hasAuctionRpm(info);
                if (markDiscarded) {
                    auction.discard(adUnit.info.adType);
                }
            }
        }

        // Load ad units
        for (Placement placement : placements.values()) {
            // Placements not marked preload are never loaded ahead of a show.
            if (!placement.preload) {
                continue;
            }
            // allNoFill also counts LOAD_TIMED_OUT units. A placement whose units have all failed
            // or hanged starts no new load until the steps above reset some of them.
            if (placement.allNoFill()) {
                continue;
            }
            // LoadPolicy.ONE allows one active unit at a time; any other policy allows two.
            final int parallelCount;
            if (placement.getLoadPolicy() == LoadPolicy.ONE) {
                parallelCount = 1;
            } else {
                parallelCount = 2;
            }
            // The waterfall is walked in order, so units in earlier sections, and higher-rpm units
            // within the auction section, are tried first.
            for (final AdUnit adUnit : placement.waterfall) {
                if (adUnit.state == NO_FILL) {
                    continue;
                }
                // Do not exceed the number of parallel loads allowed by the load policy
                if (placement.countActiveUnits() >= parallelCount) {
                    // LOADED and SHOWING units count toward the limit. With LoadPolicy.ONE, a
                    // placement holding a loaded ad starts no further loads until that ad is
                    // closed or expires.
                    break;
                }
                // For unity, do not start another simultaneous load
                if (adUnit.info.network == AdNetworkType.UNITY) {
                    // For units of the network checked above, no other load starts while any unit
                    // of that network in the placement is LOADED or LOADING. break ends the whole
                    // walk for this placement, not just this unit.
                    if (placement.hasUnityInFlight()) {
                        break;
                    }
                }
                // NOT_LOADED is the initial state
                // CLOSED is the state when you have used it to display
                if (adUnit.state != NOT_LOADED && adUnit.state != CLOSED) {
                    // Units in LOADING, LOADED, SHOWING, NO_FILL or LOAD_TIMED_OUT are skipped,
                    // and the walk goes on to lower-priority units.
                    continue;
                }
                final boolean isAuction = adUnit.info.adUnitType == AdUnitType.AUCTION;
                final boolean hasAuctionRpm = hasAuctionRpm(adUnit.info);
                // Auction units load only after winning an auction (positive rpm) and while its
                // result is held, because their load passes the bid token.
                if (isAuction && (!hasAuctionRpm || auction.getToken(adUnit.info.adType) == null)) {
                    continue;
                }
                // The first load of a round creates a new show id and sends the load-start event.
                // The flag is cleared when the placement reports loaded or all no-fill, so one
                // show id covers one round.
                if (!placement.loadInProgress) {
                    placement.generateShowId();
                    sendEvent("LC", placement);
                    placement.loadInProgress = true;
                }
                // The unit is marked LOADING before the capping check. A capped unit therefore
                // counts as in flight until the timeout step turns it LOAD_TIMED_OUT, and it is
                // not retried before then.
                adUnit.setState(LOADING, " was: " + adUnit.state);
                scheduleRun(getSettings().getLoadAdTimeoutSecondsByNetwork(adUnit.getInfo().network)); // Catch hanged load callback
                final boolean isHeaderBidding = hasAuctionRpm(adUnit.info);
                // The token is read for every unit, but the adapter gets it only when the unit has
                // an auction rpm; otherwise load receives null.
                final String token = auction.getToken(adUnit.info.adType);
                // Capping is checked per unit; allowed loads are posted to the main thread with
                // the activity.
                if (capping.isAllowed(adUnit)) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            adUnit.getAdapter().load(activity, isHeaderBidding ? token : null);
                        }
                    });
                } else {
                    // An over-cap unit only sends the over-cap event and is not loaded.
                    EventsSender.EventData eventData = new EventsSender.EventData("OF", "re", AdError.OVER_CAP);
                    EventTracker.getInstance().send(eventData);
                    Logger.verbose("Displayng is forbidden for adunit due to the capping limitation: "
                            + adUnit.getInfo().toString());
                }
            }
        }

        // Notify about loaded/failed to load/available/unavailable events
        for (Placement placement : placements.values()) {
            // placementStates remembers the last load result sent for each placement, so ON_LOADED
            // and ON_FAILED_TO_LOAD fire once per change and not on every pass.
            if (placement.hasLoadedAd() && placementStates.get(placement) != LOADED) {
                notifyPlacementEvent(NotificationType.ON_LOADED, placement, null);
                placementStates.put(placement, LOADED);
                placement.loadInProgress = false;
            } else if (placement.allNoFill() && placementStates.get(placement) != NO_FILL) {
                notifyPlacementEvent(NotificationType.ON_FAILED_TO_LOAD, placement, AdError.NO_FILL);
                placementStates.put(placement, NO_FILL);
                placement.loadInProgress = false;
            }

            // Availability also counts the quickfill placement. A placement with nothing loaded is
            // still reported AVAILABLE if the quickfill placement of its type holds a loaded ad,
            // which matches the fallback used when showing.
            if (isQuickfillLoaded(placement.getAdType()) || placement.hasLoadedAd()) {
                // AVAILABLE is announced only when the placement changes to it from another state.
                if (adStates.get(placement) == AdState.AVAILABLE) {
                    continue;
                }
                // When availability comes only from quickfill, ON_LOADED is sent here, so a load
                // event always comes before the state change.
                if (placementStates.get(placement) != LOADED) {
                    notifyPlacementEvent(NotificationType.ON_LOADED, placement, null);
                    placementStates.put(placement, LOADED);
                    placement.loadInProgress = false;
                }
                adStates.put(placement, AdState.AVAILABLE);
                notifyPlacementEvent(NotificationType.ON_STATE_CHANGED, placement, AdState.AVAILABLE);
            } else {
                // Only a change from AVAILABLE to UNAVAILABLE is announced; a placement never
                // announced AVAILABLE stays silent.
                if (placement.hasLoadedAd() || adStates.get(placement) != AdState.AVAILABLE) {
                    continue;
                }
                adStates.put(placement, AdState.UNAVAILABLE);
                notifyPlacementEvent(NotificationType.ON_STATE_CHANGED, placement, AdState.UNAVAILABLE);
                // Clearing the load-result state lets ON_LOADED or ON_FAILED_TO_LOAD fire again in
                // the next load round.
                placementStates.remove(placement);
            }
        }

        Logger.dump(toString() + " " + diag.snapshot().toString());
    }

    /**
     * False when the instructions define no quickfill placement for the type.
     */
    boolean isQuickfillLoaded(AdType adType) {
        final Placement placement = findQuickfillPlacement(adType);
        if (placement != null) {
            return placement.hasLoadedAd();
        }
        return false;
    }

    /**
     * Returns null instead of throwing; updateAdUnits treats null as the cue to back off and
     * retry.
     */
    private MediationInstructions fetchInstructions() {
        try {
            return InstructionsStore.get().getInstructions();
        } catch (Throwable error) {
            Logger.error("Failed getting MI");
        }
        return null;
    }

    /**
     * Must run once before any other use, because every pass and callback relies on the activity
     * and listener set here. capping is created before the first pass is queued, because the load
     * step calls it.
     */
    void initialize(Activity activity, AdsListener listener) {
        Logger.debug();
        this.activity = activity;
        this.adsListener = listener;
        this.capping = Capping.create(activity);
        startPeriodicUpdates();
        registerActivityCallbacks(activity);
        runAdUnitsAsync();
    }

    /**
     * A loaded quickfill placement makes any placement count as available. Unknown names resolve
     * through the default placement of the type, as they do when showing.
     */
    @SuppressWarnings("unused")
    boolean isPlacementAvailable(String placementName, AdType adType) {
        if (isQuickfillLoaded(adType)) {
            return true;
        }
        final Placement placement = findPlacement(placementName, adType);

        if (null == placement) {
            return false;
        }

        return isPlacementLoaded(placement);
    }

    /**
     * The flag is set on the calling thread, so adapter callbacks stop at once. The clearing runs
     * on the worker after tasks already queued and ends by stopping the worker; later
     * runAdUnitsAsync calls are then rejected and ignored.
     */
    @SuppressWarnings("all")
    void destroyForTesting() {
        if (Config.testMode) {
            destroyed = true; // To ignore adapter callbacks
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("Destroying old AdUnitsManager for testing");
                    adUnitInfos.clear();
                    adUnits.clear();
                    placementStates.clear();
                    adStates.clear();
                    placements.clear();
                    pendingShow = null;
                    showingAd = null;
                    instructions = null;
                    worker.shutdownNow();
                }
            });
        }
    }

    /**
     * Only onActivityResumed does anything: resuming any activity of the application queues a
     * pass, so timers that ran out in the background are acted on.
     */
    private void registerActivityCallbacks(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                runAdUnitsAsync();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private boolean isPlacementLoaded(Placement placement) {
        return placement.hasLoadedAd();
    }

    /**
     * True only for AUCTION units whose rpm is positive, with a null rpm read as 0. For example,
     * null or 0.0 gives false and 2.5 gives true.
     */
    private boolean hasAuctionRpm(AdUnitInfo info) {
        return (info.adUnitType == AUCTION) && (info.rpm == null ? 0 : info.rpm) > 0;
    }

    /**
     * Applies new mediation instructions: syncs ad units, placements and the auction
     */
    private void updateInstructions(MediationInstructions mi) {
        if (mi == null) {
            return;
        }
        Logger.debug();
        // before and after hold every unit info of both ad types. Units are matched by AdUnitInfo
        // equality, so an info that compares equal in the new instructions keeps its AdUnit,
        // adapter and loaded state.
        final List<AdUnitInfo> before = new ArrayList<>();
        if (instructions != null) {
            before.addAll(instructions.getRewarded().getSources().values());
            before.addAll(instructions.getInterstitial().getSources().values());
        }
        final List<AdUnitInfo> after = new ArrayList<>(mi.getRewarded().getSources().values());
        after.addAll(mi.getInterstitial().getSources().values());

        // Remove missing units
        for (AdUnitInfo info : before) {
            // Units dropped from the new instructions have their adapter destroyed and are removed
            // from both adUnitInfos and adUnits.
            if (!after.contains(info)) {
                AdUnit adUnit = adUnits.get(info);
                if (adUnit == null) {
                    Logger.verbose();
                    continue;
                }
                AdProvider adProvider = adUnit.getAdapter();
                if (adProvider == null) {
                    Logger.verbose();
                    continue;
                }

                Logger.verbose("Removing adUnit: " + adUnit.getInfo());
                adProvider.destroy();
                adUnitInfos.remove(adUnit.getInfo());
                adUnits.remove(adUnit.getInfo());
            }
        }
        // Add new units, keeping existing ad providers
        for (AdUnitInfo info : after) {
            // Each new unit starts NOT_LOADED with its own adapter and an AdUnitListener bound to
            // it, which moves adapter callbacks onto the worker.
            if (!before.contains(info)) {
                final AdProvider adProvider = AdProviderFactory.create(activity, info, mi);
                if (adProvider == null) {
                    continue;
                }
                AdUnit adUnit = new AdUnit(info, adProvider, NOT_LOADED, now());
                adProvider.setListener(new AdUnitListener(adUnit));
                Logger.verbose("Adding adUnit: " + adUnit.getInfo());
                adUnits.put(info, adUnit);
                adUnitInfos.add(info);
            }
        }
        final WaterfallResolver resolver = new WaterfallResolver(mi);
        // Placements that the new instructions drop or no longer preload are removed after the
        // loop.
        final Set<String> preloadNames = new HashSet<>();

        for (MIPlacement miPlacement : mi.getPlacements()) {
            // Do not consider any placements not marked as preload
            if (!miPlacement.isPreload) {
                continue;
            }
            preloadNames.add(miPlacement.placementName);
            final WaterfallResolver.Result result;
            try {
                // The waterfall depends on the current connection type, so it is fixed when the
                // instructions are applied. A failure here skips only this placement and leaves
                // any earlier placement and waterfall in place.
                result = resolver.resolve(miPlacement.placementName,
                        Connectivity.getConnectionType(activity), miPlacement.adType);
            } catch (Throwable error) {
                CrashReporter.getInstance()
                        .report(UNEXPECTED_EXCEPTION, "resolving waterfall", error);
                // Skip the current placement
                continue;
            }
            final Map<WaterfallSection, List<AdUnit>> waterfallMap = new HashMap<>(3);

            // Sections are built in enum order; units whose info is missing from adUnits are left
            // out of their section.
            for (WaterfallSection section : WaterfallSection.values()) {
                final List<AdUnitInfo> infos = result.sections.get(section);
                if (infos == null) {
                    continue;
                }
                final List<AdUnit> units = new ArrayList<>(infos.size());
                for (AdUnitInfo info : infos) {
                    AdUnit adUnit = adUnits.get(info);
                    if (null == adUnit) {
                        Logger.verbose();
                        continue;
                    }
                    units.add(adUnit);
                }
                waterfallMap.put(section, units);
            }
            // We will preserve state, so we do not lose already loaded ads
            final Waterfall waterfall = new Waterfall(waterfallMap);
            final Placement existingPlacement = placements.get(miPlacement.placementName);
            if (null == existingPlacement) {
                Logger.verbose("Creating new placement: " + miPlacement.placementName);
                final Placement placement = new Placement(miPlacement.placementName, miPlacement.adType, waterfall, result.waterfallId, miPlacement.loadPolicy, miPlacement.isPreload);
                placements.put(miPlacement.placementName, placement);
            } else {
                Logger.verbose("Updating placement: " + miPlacement.placementName);
                // An existing placement keeps its show id, loadInProgress flag and map identity,
                // so its entries in placementStates and adStates stay valid; only the waterfall
                // and settings are swapped.
                existingPlacement.waterfall = waterfall;
                existingPlacement.waterfallId = result.waterfallId;
                existingPlacement.preload = miPlacement.isPreload;
                existingPlacement.loadPolicy = miPlacement.loadPolicy;
            }

        }
        placements.keySet().retainAll(preloadNames);
        // Create auction and add auction candidates
        Map<AdType, List<AuctionRunner.AuctionCandidate>> auctionSourcesMap = new HashMap<>(2);
        // Auction candidates are built per ad type from the listed source ids, and ids missing
        // from that type's sources are skipped.
        final AuctionInstructions auctionInstructions = mi.getAuctionInstructions();
        if (auctionInstructions != null) {
            AdType[] adTypes = {AdType.INTERSTITIAL, AdType.REWARDED_VIDEO};
            for (AdType adType : adTypes) {
                List<String> auctionSources = auctionInstructions.getAuctionSources(adType);
                if (auctionSources == null) {
                    continue;
                }
                Map<String, AdUnitInfo> adUnitsSources = adType == AdType.REWARDED_VIDEO
                        ? mi.getRewarded().getSources()
                        : mi.getInterstitial().getSources();
                final List<AuctionRunner.AuctionCandidate> candidatesList = new ArrayList<>();
                for (String waterfallSourceId : auctionSources) {
                    final AdUnitInfo info = adUnitsSources.get(waterfallSourceId);
                    if (null == info || !adUnits.containsKey(info)) {
                        Logger.verbose("Auction ad unit was not found in sources or has no provider. Skipping.");
                        continue;
                    }
                    Logger.check(info.adUnitType == AdUnitType.AUCTION, "adUnit appears in auction info, "
                            + "but is not marked as AUCTION type. " + info);
                    // Units left out for want of a provider were skipped above, so the bidder token
                    // comes from the unit's current adapter.
                    String auctionToken = adUnits.get(info).getAdapter().getBidderToken();
                    candidatesList.add(new AuctionRunner.AuctionCandidate(info, auctionToken));
                }
                auctionSourcesMap.put(adType, candidatesList);
            }
            // A new Auction replaces the old one on every change of instructions and starts at
            // once; its results arrive in auctionListener.
            AppMediationSettings settings = mi.getMediationSettings() != null ? mi.getMediationSettings() : new AppMediationSettings();
            auction = new Auction(activity, auctionSourcesMap, mi.getAuctionUrl(),
                    settings.getAuctionTimeoutMs(),
                    settings.isInTestMode());
            auction.start(auctionListener);
        } else {
            Logger.verbose("No auctions found.");
            auction = new Auction();
        }
        // Stored last: if anything above throws, instructions keep their old value and the next
        // pass tries to apply the new ones again.
        this.instructions = mi;
    }

    /**
     * Only ON_STATE_CHANGED reaches the app listener; ON_LOADED and ON_FAILED_TO_LOAD are sent as
     * events only. arg1 must be the AdState or AdError that matches the event, as the casts
     * require.
     */
    @SuppressWarnings("unchecked")
    private void notifyPlacementEvent(NotificationType event, Placement placement, final Object arg1) {
        final String placementName = placement.name;
        final AdType adType = placement.adType;

        Logger.verbose("notifying: " + placementName + " " + event.name() + " " + (arg1 != null ? arg1.toString() : ""));

        switch (event) {
            case ON_STATE_CHANGED: {
                sendEvent("OSC", placement, "re", ((AdState) arg1).getShortId());
                final AdState state = (AdState) arg1;
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // placement.showId is read when the runnable runs on the main thread, not
                        // when it is posted.
                        adsListener.onStateChanged(placementName, adType, state, placement.showId);
                    }
                });
                break;
            }
            case ON_LOADED: {
                sendEvent("OL", placement);
                break;
            }
            case ON_FAILED_TO_LOAD: {
                AdError error = (AdError) arg1;
                sendEvent("OF", placement, "re", error.name());
                break;
            }

            default: {
                Logger.warn("wrong event sent to notifyEvent: " + event.name());
            }
        }
    }

    /**
     * Used for show requests rejected before any adapter is involved, so the adapter name is
     * reported as UNKNOWN and the error as INVALID_REQUEST.
     */
    private void notifyShowFailed(Placement placement, String reason) {
        Logger.verbose("notifying: " + placement.getName() + " " + placement.getAdType().name() + " " + reason);
        sendEvent("OFS", placement, "re", reason);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                adsListener.onFailedToShow(
                        placement.name,
                        placement.adType,
                        "UNKNOWN",
                        placement.showId,
                        AdError.INVALID_REQUEST
                );
            }
        });
    }

    /**
     * Reports on the show in progress: every detail comes from showingAd, and events that arrive
     * when no show is recorded are logged and dropped. Values are copied into locals before
     * posting, because callers clear showingAd right after this returns.
     */
    @SuppressWarnings("unchecked")
    private void notifyShowEvent(NotificationType event, final Object arg1, final Object arg2) {
        if (showingAd == null) {
            Logger.warn("showingAd is null, but we got showing event: " + event);
            return;
        }
        final String placementName = showingAd.placement.name;
        final String adapterName = showingAd.adapterName;
        final AdUnit adUnit = showingAd.adUnit;
        final AdType adType = showingAd.placement.adType;
        final String showId = showingAd.placement.showId;

        Logger.verbose("notifying: " + placementName + " " + event.name() + " " + (arg1 != null ? arg1.toString() : "") + " " + (arg2 != null ? arg2.toString() : ""));

        switch (event) {
            case ON_OPENED: {
                sendEvent("OO", showingAd.placement);
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onOpened(placementName, adType, adapterName, showId);
                    }
                });
                break;
            }
            case ON_IMPRESSION: {
                String network = adUnit.getInfo().network.getShortId();
                final String adapterDisplayName = adUnit.getAdapter().getName();
                // The impression event carries the network id, plus a QF marker when the ad came
                // from the quickfill placement.
                sendEvent("OI", showingAd.placement, "an", network, "re", showingAd.usingFallback ? "QF" : "");
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onImpression(placementName, adType, adapterDisplayName, showId);
                    }
                });
                break;
            }
            case ON_CLOSED: {
                // Reports whether a completion callback set rewardGranted during this show.
                final boolean rewardGranted = showingAd.rewardGranted;
                sendEvent("OC", showingAd.placement);
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onClosed(placementName, adType, adapterName, showId, rewardGranted);
                    }
                });
                break;
            }
            case ON_CLICKED: {
                sendEvent("OIC", showingAd.placement);
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onClicked(placementName, adType, adapterName, showId);
                    }
                });
                break;
            }
            case ON_REWARDED_VIDEO_COMPLETE: {
                sendEvent("ORC", showingAd.placement);
                // The server reward request is sent only when the applied instructions enable it,
                // with an empty reward and the unit's network.
                if (instructions != null && instructions.isRewardServerCallbackEnabled()) {
                    RewardServer.post(new RewardServer.Request(activity, Reward.EMPTY_REWARD,
                            adUnit.info.network, placementName));
                }
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onRewardedVideoCompleted(placementName, adapterName, showId);
                    }
                });
                break;
            }
            case ON_FAILED_TO_SHOW: {
                final AdError error = (AdError) arg1;
                final String showFailureReason = (String) arg2;
                sendEvent("OFS", showingAd.placement, "re", showFailureReason);
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onFailedToShow(placementName, adType, adapterName, showId, error);
                    }
                });
            }
        }
    }

    /**
     * Every event starts with the placement context, name, show id, ad type, waterfall id and
     * preload flag, followed in order by the caller's extra key-value arguments.
     */
    private void sendEvent(String eventName, Placement placement, String... arguments) {
        if (null == placement) {
            Logger.warn("null placement in sendEvent");
            return;
        }
        List<Object> rawArgs = new ArrayList<>(5);
        rawArgs.addAll(Arrays.<Object>asList("c", EventsSender.EventContext.PLACEMENT.getShortId(),
               "pn", placement.getName(),
               "ptid", placement.getShowId(), "at", placement.getAdType().getShortId(),
               "ri", placement.getWaterfallId(), "ip", placement.preload));
        rawArgs.addAll(Arrays.asList(arguments));
        EventsSender.EventData eventData = new EventsSender.EventData(eventName, rawArgs.toArray(new Object[0]));
        EventTracker.getInstance().send(eventData);
    }

    /**
     * Each call schedules a separate one-shot pass on top of the periodic one.
     */
    private void scheduleRun(int seconds) {
        worker.schedule(adUnitsRunner, seconds, SECONDS);
    }

    /**
     * Unknown names fall back to the fixed default placement name of the ad type; any type other
     * than REWARDED_VIDEO uses the interstitial default.
     */
    private Placement findPlacement(String placementName, AdType adType) {
        Placement result = placements.get(placementName);
        if (null == result) {
            Logger.info("Using placement that is not defined in the UI, using Default");
            placementName = adType == AdType.REWARDED_VIDEO ? "Default Rewarded" : "Default Interstitial";
            result = placements.get(placementName);
            if (null == result) {
                Logger.warn("Could not find default placement for type: " + adType);
            }
        }
        return result;
    }

    /**
     * Quickfill placements are found by reserved names; any type other than REWARDED_VIDEO maps to
     * the interstitial one.
     */
    private Placement findQuickfillPlacement(AdType adType) {
        String placementName = adType == AdType.REWARDED_VIDEO ? "Quickfill Rewarded" : "Quickfill Interstitial";
        return placements.get(placementName);
    }

    /**
     * Periodic update of ad states
     */
    private void startPeriodicUpdates() {
        // The interval lookup fetches instructions on a separate thread, so initialize returns
        // without waiting for it. The fixed-delay task then starts at once and repeats every
        // no-fill retry interval, which is 300 seconds by default.
        Thread nonBlocking = new Thread() {
            @Override
            public void run() {
                int seconds = getNoFillRetrySeconds();
                worker.scheduleWithFixedDelay(adUnitsRunner, 0, seconds, SECONDS);
            }
        };
        nonBlocking.start();
    }

    /**
     * The first three values are handled by notifyPlacementEvent, the rest by notifyShowEvent.
     */
    private enum NotificationType {
        ON_LOADED,
        ON_FAILED_TO_LOAD,
        ON_STATE_CHANGED,
        ON_OPENED,
        ON_IMPRESSION,
        ON_CLOSED,
        ON_CLICKED,
        ON_REWARDED_VIDEO_COMPLETE,
        ON_FAILED_TO_SHOW
    }

    /**
     * The per-unit lifecycle. NOT_LOADED or CLOSED units may start loading. LOADING ends in
     * LOADED, NO_FILL or LOAD_TIMED_OUT, and LOADED goes to SHOWING and then CLOSED. NO_FILL,
     * LOAD_TIMED_OUT and expired LOADED units return to NOT_LOADED when their timers run out.
     * placementStates reuses LOADED and NO_FILL.
     */
    enum State {
        NOT_LOADED,
        LOADING,
        LOAD_TIMED_OUT,
        NO_FILL,
        LOADED,
        SHOWING,
        CLOSED
    }

    /**
     * A placement built from the mediation instructions, with its waterfall of ad units
     */
    static class Placement {
        private final String name;
        private final AdType adType;
        private Waterfall waterfall;
        private String waterfallId;
        private LoadPolicy loadPolicy;
        private boolean preload;
        /**
         * Empty until the first load round; a new value is made at the start of each round and
         * attached to events and listener calls.
         */
        private String showId;
        /**
         * True from the first load of a round until the placement reports loaded or all no-fill.
         */
        private boolean loadInProgress;

        public Placement(String name, AdType adType, Waterfall waterfall, String waterfallId, LoadPolicy loadPolicy, boolean preload) {
            this.name = name;
            this.adType = adType;
            this.waterfall = waterfall;
            this.waterfallId = waterfallId;
            this.loadPolicy = loadPolicy;
            this.preload = preload;
            this.showId = "";
            this.loadInProgress = false;
        }

        /**
         * Identity is name plus ad type only, so a placement updated in place stays the same key
         * in adStates and placementStates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Placement.class != o.getClass()) return false;

            Placement placement = (Placement) o;

            if (!name.equals(placement.name)) return false;
            return adType == placement.adType;
        }

        public String getShowId() {
            return showId;
        }

        /**
         * Counts LOADED as well as LOADING units of that network.
         */
        boolean hasUnityInFlight() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.info.network == AdNetworkType.UNITY) {
                    if (adUnit.getState() == LOADED
                            || adUnit.getState() == LOADING) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + adType.hashCode();
            return result;
        }

        /**
         * Also true for an empty waterfall, so a placement with no units is reported once as
         * failed to load.
         */
        boolean allNoFill() {
            for (AdUnit adUnit : waterfall) {
                final State state = adUnit.getState();
                if (state != NO_FILL
                        && state != LOAD_TIMED_OUT) {
                    return false;
                }
            }
            return true;
        }

        boolean hasLoadedAd() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.getState() == LOADED) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Twelve alphanumeric characters, made fresh for each load round.
         */
        public void generateShowId() {
            this.showId = StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 12);
        }

        void sortWaterfall() {
            waterfall.sortAuctionSection();
        }

        @Override
        public String toString() {
            return "Placement{" +
                    "placementName='" + name + '\'' +
                    '}';
        }

        public LoadPolicy getLoadPolicy() {
            return loadPolicy;
        }

        /**
         * Units are shared between placements, so a unit loading, loaded or showing for another
         * placement also counts here.
         */
        int countActiveUnits() {
            int count = 0;
            for (AdUnit adUnit : waterfall) {
                if (adUnit.getState() == LOADING
                        || adUnit.getState() == SHOWING
                        || adUnit.getState() == LOADED) {
                    count += 1;
                }
            }
            return count;
        }

        public String getName() {
            return name;
        }

        public String getWaterfallId() {
            return waterfallId;
        }

        /**
         * Returns the first LOADED unit in waterfall order, which is the one with the highest
         * priority.
         */
        AdUnit findLoadedUnit() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.state == LOADED) {
                    return adUnit;
                }
            }
            return null;
        }

        public AdType getAdType() {
            return adType;
        }
    }

    /**
     * Represents a single waterfall that may be used to show an ad
     */
    static class Waterfall implements Iterable<AdUnit> {
        private final int[] sectionSizes; // Size of each sections
        private final List<AdUnit> units;

        /**
         * Joins the sections in enum order into one list and records each section's length. For
         * example, sizes 2, 3 and 1 put units at indexes 0-1, 2-4 and 5.
         */
        public Waterfall(Map<WaterfallSection, List<AdUnit>> waterfalls) {
            this.sectionSizes = new int[3];
            this.units = new ArrayList<>();

            int i = 0;
            for (WaterfallSection section : WaterfallSection.values()) {
                final List<AdUnit> adUnits = waterfalls.get(section);
                if (adUnits != null) {
                    this.sectionSizes[i] = adUnits.size();
                    this.units.addAll(adUnits);
                }
                i += 1;
            }
        }

        /**
         * Sorts only the second section in place, through a subList view, by rpm from high to low
         * with null read as 0. For example, rpms 1.0, null and 3.5 become 3.5, 1.0 and null, while
         * the other sections keep their positions.
         */
        public void sortAuctionSection() {
            int startIdx = sectionSizes[0];
            int endIdx = startIdx + sectionSizes[1];
            Collections.sort(units.subList(startIdx, endIdx), new Comparator<AdUnit>() {
                @Override
                public int compare(AdUnit o1, AdUnit o2) {
                    return Double.compare(
                            o2.info.rpm == null ? 0 : o2.info.rpm,
                            o1.info.rpm != null ? o1.info.rpm : 0
                    );
                }
            });
        }

        @Override
        public Iterator<AdUnit> iterator() {
            return units.iterator();
        }
    }

    /**
     * Represents a runtime ad unit used to show an ad
     */
    static class AdUnit {
        private final AdUnitInfo info;
        private final AdProvider adapter;
        private State state;
        private long stateChangedAt; // Time when state was last changed

        public AdUnit(AdUnitInfo info, AdProvider adapter, State state, long stateChangedAt) {
            this.info = info;
            this.adapter = adapter;
            this.state = state;
            this.stateChangedAt = stateChangedAt;
        }

        /**
         * Whole seconds since the last setState, truncated; 2999 ms gives 2.
         */
        public int elapsedSeconds() {
            final long now = System.currentTimeMillis();
            return (int) ((now - stateChangedAt) / 1000);
        }

        @Override
        public String toString() {
            return "AdUnit{" +
                    "info=" + info +
                    ", state=" + state +
                    '}';
        }

        public AdProvider getAdapter() {
            return adapter;
        }

        public AdUnitInfo getInfo() {
            return info;
        }

        public State getState() {
            return state;
        }

        /**
         * A call with the same state still refreshes stateChangedAt and restarts every
         * elapsedSeconds timer; the debugger hook hears only real changes. The reason is sanitized
         * and used only for logging.
         */
        public void setState(State state, String reason) {
            AdsStateDebugger adsStateDebugger = Pam.adsStateDebugger;
            if (adsStateDebugger != null && state != this.state) { // Only pass "changes"
                adsStateDebugger.onStateChanged(info.unitId, state.name());
            }

            reason = StringSanitizer.sanitize(reason);

            if (!reason.isEmpty()) {
                reason = "reason: " + reason;
            }
            Logger.verbose("changing: " + info.unitId + ": " + this.state + "=>" + state + " " + reason);
            this.state = state;
            this.stateChangedAt = System.currentTimeMillis();
        }
    }

    /**
     * Provides placement and adapter name for
     * the show currently in progress.
     */
    private static class ShowingAd {
        private final Placement placement;
        private final AdUnit adUnit;
        private final String adapterName;
        /**
         * True when the shown unit came from the quickfill placement.
         */
        private final boolean usingFallback;
        /**
         * Set by onRewardedVideoCompleted and passed along with onClosed.
         */
        private boolean rewardGranted;

        ShowingAd(Placement placement, AdUnit adUnit, String adapterName, boolean usingFallback, boolean rewardGranted) {
            this.placement = placement;
            this.adUnit = adUnit;
            this.adapterName = adapterName;
            this.usingFallback = usingFallback;
            this.rewardGranted = rewardGranted;
        }
    }

    /**
     * Moves adapter callbacks onto the worker, whatever thread they arrive on. Each callback makes
     * its state change there and then queues a pass, so loads and notifications follow promptly.
     */
    private class AdUnitListener implements AdListener {

        private final AdUnit adUnit;

        public AdUnitListener(final AdUnit adUnit) {
            this.adUnit = adUnit;
        }

        @Override
        public void onClicked() {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.check(adUnit.getState() == SHOWING);
                    notifyShowEvent(NotificationType.ON_CLICKED, null, null);
                }
            });
            // Queued after the task above on the same single thread, so the pass sees the change.
            runAdUnitsAsync();
        }

        @Override
        public void onClosed() {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.check(adUnit.getState() == SHOWING);
                    Logger.check(showingAd != null);
                    // Falls back to true if showingAd was already cleared.
                    final boolean rewardGranted = showingAd != null ? showingAd.rewardGranted : true;
                    notifyShowEvent(NotificationType.ON_CLOSED,
                            rewardGranted, null);
                    adUnit.setState(CLOSED, "provider callback");
                    showingAd = null;
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onFailedToLoad(final AdError error) {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (adUnit.getState() == LOAD_TIMED_OUT) {
                        Logger.verbose("Failed to load after timeout: " + adUnit);
                    }
                    // This also replaces LOAD_TIMED_OUT, so a late failure restarts the wait under
                    // the no-fill rule.
                    adUnit.setState(NO_FILL, "provider callback");
                    // No reason to schedule calls before this time
                    scheduleRun(getSettings().getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds());
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onFailedToShow(final AdError error) {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.check(adUnit.getState() == SHOWING);
                    notifyShowEvent(NotificationType.ON_FAILED_TO_SHOW, error, "");
                    adUnit.setState(CLOSED, "provider callback");
                    showingAd = null;
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onImpression() {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.check(adUnit.getState() == SHOWING);
                    // Capping counts impressions, not show calls.
                    capping.registerImpression(adUnit);
                    Logger.verbose("Registered on impression event for capping: " + adUnit.getInfo().toString());
                    notifyShowEvent(NotificationType.ON_IMPRESSION, null, null);
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onLoaded(String provider) {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (adUnit.getState() == LOAD_TIMED_OUT) {
                        Logger.verbose("Loaded after timeout: " + adUnit);
                    }
                    // A late success after LOAD_TIMED_OUT is still accepted as LOADED.
                    adUnit.setState(LOADED, "provider callback");

                    final AppMediationSettings settings = getSettings();
                    long adExpiration = settings.getAdExpirationTimeByNetwork(adUnit.getInfo().network);

                    if (adExpiration != -1) {
                        // Expiration time is given in milliseconds
                        scheduleRun((int) adExpiration / 1000);
                    }
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onNoLongerAvailable() {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Makes the unit loadable again; the pass queued below can reload it at once.
                    adUnit.setState(NOT_LOADED, "provider callback");
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onOpened() {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    notifyShowEvent(NotificationType.ON_OPENED, null, null);
                    // Setting SHOWING again, after the show path already did, restarts the unit's
                    // elapsed time.
                    adUnit.setState(SHOWING, "provider onOpened callback");
                }
            });
            runAdUnitsAsync();
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            if (Config.testMode && destroyed) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.check(adUnit.getState() == SHOWING);
                    // After a close has cleared showingAd, notifyShowEvent logs the late event.
                    if (showingAd != null) showingAd.rewardGranted = true;
                    notifyShowEvent(NotificationType.ON_REWARDED_VIDEO_COMPLETE, null, null);
                }
            });
            runAdUnitsAsync();
        }
    }

    private static class PendingShow {
        String placementName;
        AdType adType;

        public PendingShow(String placementName, AdType adType) {
            this.placementName = placementName;
            this.adType = adType;
        }
    }

}
