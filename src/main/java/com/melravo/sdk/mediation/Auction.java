package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;

public class Auction {
    private final AuctionContext context;
    private AuctionRunner runner;
    private AuctionRunner.AuctionResult result;
    private AuctionRunner.AuctionListener listener;
    private State state;

    public Auction(AuctionContext context) {
        this.context = context;
        this.state = State.NOT_STARTED;
    }

    /**
     * Clears the last result and starts a new auction with the same listener.
     */
    private void restart() {
        result = null;
        state = State.NOT_STARTED;
        start(listener);
    }

    /**
     * Callable only after a result has arrived. It drops the result and re-runs the auction.
     */
    public void discardResult() {
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.debug(context.adType.name());
        restart();
    }

    /**
     * The runner must exist here, because RECEIVED_RESULT is reached only through start.
     */
    public void notifyWinner() {
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.debug("Notifying auction winner: " + context.adType.name());
        runner.notifyWinner();
        restart();
    }

    public void start(final AuctionRunner.AuctionListener listener) {
        this.listener = listener;
        Logger.debug(context.toString());
        // Repeat starts while running or holding a result are ignored, but the listener has
        // already been replaced.
        if (state != State.NOT_STARTED) {
            Logger.warn("runAction called but state is : " + state);
            return;
        }

        // With no bidders the state stays NOT_STARTED and the listener is never called.
        if (context.bidders.isEmpty()) {
            Logger.info("Not running auction as there are no bidders. ");
            return;
        }

        state = State.STARTED;
        runner = AuctionFactory.create(context);

        runner.start(new AuctionRunner.AuctionListener() {
            private void reportEvents(AuctionRunner.AuctionResult result) {
                EventsSender.EventData ar = new EventsSender.EventData("AR", "c", EventsSender.EventContext.AUCTION.getShortId(), "at", context.adType.getShortId());
                 // When FAN wins, prices are reported for all bids. Otherwise FAN bid prices are
                 // left out.
                 boolean isOldFan = result.getWinningBid() != null && result.getWinningBid().getBidder().getAdUnitInfo().network == AdNetworkType.FAN;
                 List<AuctionRunner.Bid> bids = result.getBids();
                 for (int i = 0; i < bids.size(); i++) {
                     AuctionRunner.Bid bid = bids.get(i);

                     // Keys carry the bid index, so AN0 and AB0 refer to the same bid.
                     ar.put("AN" + i, bid.getBidder().getAdUnitInfo().network);
                     if (isOldFan || bid.getBidder().getAdUnitInfo().network != AdNetworkType.FAN) {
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

                // An empty result goes back to NOT_STARTED, so discardResult and notifyWinner
                // would assert.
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
        // Returns null unless a result is held, or when the result has no winning bid.
        if (state != State.RECEIVED_RESULT) {
            return null;
        }

        AuctionRunner.Bid bid = result.getWinningBid();
        return bid != null ? bid.getSource() : null;
    }

    static class AuctionContext {
        final AdType adType;
        final List<AuctionRunner.Bidder> bidders;
        final Context context;
        final long auctionTimeoutMs;
        final String placement;

        public AuctionContext(Context context, AdType adType, String placement, List<AuctionRunner.Bidder> bidders, long auctionTimeoutMs, boolean testMode) {
            // Only the application context is kept, so an Activity context is not retained.
            this.context = context.getApplicationContext();
            this.adType = adType;
            this.placement = placement;
            this.bidders = bidders;
            this.auctionTimeoutMs = auctionTimeoutMs;
            this.testMode = testMode;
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


    private enum State {
        NOT_STARTED,
        STARTED,
        RECEIVED_RESULT,
    }
}
