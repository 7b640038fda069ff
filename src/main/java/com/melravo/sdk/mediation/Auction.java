/*
 * Runs bid auctions for ad units, one per ad type. An instance built with an AuctionContext runs a
 * single auction through a runner from AuctionFactory, moving through NOT_STARTED, STARTED and
 * RECEIVED_RESULT. An instance built from a candidate map has no context and holds one such child
 * per ad type, passing start, cancel, discard and getToken on to it. Once a child's result is used
 * or thrown away, the child clears it and starts again with the same listener.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Auction {
    /**
     * Null in the container forms. start checks it to decide whether to run a round or delegate.
     */
    private final AuctionContext context;
    private AuctionRunner runner;
    private AuctionRunner.AuctionResult result;
    private AuctionRunner.AuctionListener listener;
    /**
     * Stays null in instances built without an AuctionContext, so their getWinningSource returns
     * null.
     */
    private State state;
    /**
     * The per-ad-type auctions of the instructions, for the calls that name an ad type.
     */
    private final Map<AdType, Auction> auctions = new EnumMap<>(AdType.class);

    public Auction(AuctionContext context) {
        this.context = context;
        this.state = State.NOT_STARTED;
    }

    /**
     * No auctions: every ad type's token is null.
     */
    public Auction() {
        this.context = null;
    }

    /**
     * Each candidate list is copied into a new ArrayList of bidders, and each child has no
     * placement. Ad types missing from the map get no child, so calls naming them do nothing and
     * getToken returns null.
     */
    public Auction(Context context, Map<AdType, List<AuctionRunner.AuctionCandidate>> candidates, String auctionUrl,
                   long auctionTimeoutMs, boolean testMode) {
        this.context = null;
        for (Map.Entry<AdType, List<AuctionRunner.AuctionCandidate>> entry : candidates.entrySet()) {
            auctions.put(entry.getKey(), new Auction(new AuctionContext(context, entry.getKey(), null,
                    new ArrayList<AuctionRunner.Bidder>(entry.getValue()), auctionTimeoutMs, testMode, auctionUrl)));
        }
    }

    public void start(AdType adType, AuctionRunner.AuctionListener listener) {
        // An ad type with no child is ignored.
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.start(listener);
        }
    }

    /**
     * The winner of the ad type was shown.
     */
    public void cancel(AdType adType) {
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.notifyWinner();
        }
    }

    /**
     * The winner's ad expired unshown.
     */
    public void discard(AdType adType) {
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.discardResult();
        }
    }

    public String getToken(AdType adType) {
        Auction auction = auctions.get(adType);
        // Null unless that child holds a result. Even then it is null when the result has no
        // winning bid.
        return auction != null ? auction.getWinningSource() : null;
    }

    /**
     * The state must go back to NOT_STARTED first, because start refuses any other state. The
     * listener stored by the last start call is reused.
     */
    private void restart() {
        result = null;
        state = State.NOT_STARTED;
        start(listener);
    }

    public void discardResult() {
        // Valid only after a result arrived. The assertion checks this before the round reruns.
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.debug(context.adType.name());
        restart();
    }

    public void notifyWinner() {
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.debug("Notifying auction winner: " + context.adType.name());
        // runner was set by the start that produced this result.
        runner.notifyWinner();
        restart();
    }

    public void start(final AuctionRunner.AuctionListener listener) {
        // The instructions' form starts the auction of each ad type.
        if (context == null) {
            for (AdType adType : auctions.keySet()) {
                start(adType, listener);
            }
            return;
        }
        // Stored before the state check, so a later restart uses the newest listener even when
        // this call is refused.
        this.listener = listener;
        Logger.debug(context.toString());
        if (state != State.NOT_STARTED) {
            Logger.warn("runAction called but state is : " + state);
            return;
        }

        // With no bidders, the state stays NOT_STARTED and the listener is never called, so a
        // later start tries again.
        if (context.bidders.isEmpty()) {
            Logger.info("Not running auction as there are no bidders. ");
            return;
        }

        // Set before runner.start, so a second start during the round is refused.
        state = State.STARTED;
        runner = AuctionFactory.create(context);

        runner.start(new AuctionRunner.AuctionListener() {
            // Sends one AR event with the ad type's short id. For each bid index i it adds the
            // network under ANi and the price under ABi, leaving out FAN prices unless FAN won.
            // For example, bids [ADMOB 2.0, FAN 1.5] with ADMOB winning give AN0, AB0 and AN1, but
            // no AB1.
            private void reportEvents(AuctionRunner.AuctionResult result) {
                EventsSender.EventData ar = new EventsSender.EventData("AR", "c", EventsSender.EventContext.AUCTION.getShortId(), "at", context.adType.getShortId());
                 boolean fanWon = result.getWinningBid() != null && result.getWinningBid().getBidder().getAdUnitInfo().network == AdNetworkType.FAN;
                 List<AuctionRunner.Bid> bids = result.getBids();
                 for (int i = 0; i < bids.size(); i++) {
                     AuctionRunner.Bid bid = bids.get(i);

                     ar.put("AN" + i, bid.getBidder().getAdUnitInfo().network);
                     if (fanWon || bid.getBidder().getAdUnitInfo().network != AdNetworkType.FAN) {
                         ar.put("AB" + i, bid.getPrice());
                     }
                 }
                 EventTracker.getInstance().send(ar);
            }

            @Override
            public void onResult(AuctionRunner.AuctionResult result) {
                Logger.debug(result.toString());
                reportEvents(result);
                Auction.this.result = result;

                // An empty bid list returns the auction to NOT_STARTED so it can run again, while
                // any bid lets getWinningSource return the payload. The outer listener is told in
                // both cases.
                if (result.getBids().isEmpty()) {
                    state = State.NOT_STARTED;
                } else {
                    state = State.RECEIVED_RESULT;
                }

                listener.onResult(result);
            }
        });
    }

    public String getWinningSource() {
        if (state != State.RECEIVED_RESULT) {
            return null;
        }

        AuctionRunner.Bid bid = result.getWinningBid();
        return bid != null ? bid.getPayload() : null;
    }

    /**
     * Holds the inputs of one child auction. It keeps the application context of the Context
     * passed in, and toString leaves out placement and auctionUrl.
     */
    static class AuctionContext {
        final AdType adType;
        final List<AuctionRunner.Bidder> bidders;
        final Context context;
        final long auctionTimeoutMs;
        final String placement;

        final String auctionUrl;

        public AuctionContext(Context context, AdType adType, String placement, List<AuctionRunner.Bidder> bidders, long auctionTimeoutMs, boolean testMode, String auctionUrl) {
            this.context = context.getApplicationContext();
            this.adType = adType;
            this.placement = placement;
            this.bidders = bidders;
            this.auctionTimeoutMs = auctionTimeoutMs;
            this.testMode = testMode;
            this.auctionUrl = auctionUrl;
        }

        final boolean testMode;

        @Override
        public String toString() {
            return "AuctionContext{" +
                    "adType=" + adType +
                    ", bidders=" + Arrays.asList(bidders) +
                    ", auctionTimeoutMs=" + auctionTimeoutMs +
                    ", isInTestMode=" + testMode +
                    '}';
        }
    }


    /**
     * One round of bidding: its id, ad type and bidders.
     */
    static class AuctionRequest {
        final String auctionId;
        final AdType adType;
        final List<AuctionRunner.Bidder> bidders;

        AuctionRequest(String auctionId, AdType adType, List<AuctionRunner.Bidder> bidders) {
            this.auctionId = auctionId;
            this.adType = adType;
            this.bidders = bidders;
        }
    }

    private enum State {
        NOT_STARTED,
        STARTED,
        RECEIVED_RESULT,
    }
}
