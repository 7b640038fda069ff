package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringGenerator;
import com.melravo.sdk.mediation.AuctionRunner.AuctionResult;
import com.melravo.sdk.mediation.AuctionRunner.Bid;
import com.melravo.sdk.mediation.AuctionRunner.Bidder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Mock version of the auction client.
 */
public class MockAuctionClient implements AuctionClient {

    /**
     * Controls which bidder receives the highest bid, or whether any bids are returned at all.
     */
    enum Strategy {
        FIRST_BIDDER_WIN,
        LAST_BIDDER_WIN,
        RANDOM_WINNER,
        NO_BIDS_RETURNED,
    }

    /**
     * Static and shared by all instances; the first bidder wins unless it is set otherwise.
     */
    private static Strategy strategy = Strategy.FIRST_BIDDER_WIN;
    private ScheduledExecutorService scheduler;
    private Auction.AuctionRequest auctionRequest;

    public MockAuctionClient() {
        // Each instance owns a single-thread scheduler, so callbacks from one client run one at a
        // time and off the caller's thread. Its thread ends once idle, so a dropped client leaves
        // none behind.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        scheduler = executor;
    }

    /**
     * Sets the auction request with required details of this auction request.
     *
     * @param auctionRequest contains required details ot this auction request
     */
    @Override
    public void setAuctionRequest(Auction.AuctionRequest auctionRequest) {
        Logger.trace();
        this.auctionRequest = auctionRequest;
    }

    /**
     * Will call the callback once a bid will be returned
     *
     * @param callback auction finished callback .
     */
    @Override
    public void requestAuction(final AuctionCallback callback) {
        Logger.trace();
        // The result is delivered one second later on the scheduler thread, and cancel does not
        // stop it; setAuctionRequest must be called first or the task fails on a null request.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                switch (strategy) {
                    case NO_BIDS_RETURNED:
                        callback.onAuctionComplete(new AuctionResult(auctionRequest.auctionId, new ArrayList<Bid>()));
                        break;
                    case FIRST_BIDDER_WIN:
                    case LAST_BIDDER_WIN:
                    case RANDOM_WINNER:

                        double cpm = 9.99;
                        // Copied so shuffling or reversing never reorders the request's own bidder
                        // list.
                        List<Bidder> bidding = new ArrayList<>(auctionRequest.bidders);
                        List<Bid> bids = new ArrayList<>(bidding.size());

                        if (strategy == Strategy.RANDOM_WINNER) Collections.shuffle(bidding);
                        if (strategy == Strategy.LAST_BIDDER_WIN) Collections.reverse(bidding);

                        // each next bidder bids 1.37 less, never below zero
                        for (int i = 0; i < bidding.size(); i++) {
                            Bidder bidder = bidding.get(i);
                            Bid bid = new Bid(bidder, cpm, StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 4));
                            bids.add(bid);
                            // Example: bids run 9.99, 8.62, 7.25, 5.88, and so on; after the
                            // eighth bidder the value clamps to 0.
                            cpm = Math.max(0, cpm - 1.37);
                        }

                        Logger.debug("calling onAuctionComplete()");
                        callback.onAuctionComplete(new AuctionResult(auctionRequest.auctionId, bids));
                        break;

                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    @Override
    public void cancel() {
        Logger.trace();
    }

}
