/*
 * Runs one auction through an AuctionClient. start builds a request with a fresh 12-character id,
 * the context's ad type and its bidders, and hands it to the client. When the client calls back,
 * start stamps the ad type on the result and passes it to the listener. The listener runs on
 * whatever thread the client calls back from, so it may not be the caller's thread. notifyWinner
 * cancels the client once the winning ad has shown. The nested Bidder, Bid and AuctionResult types
 * carry the request and the answer.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one auction of one ad type over an auction client and hands the result, with its ad type,
 * to the listener.
 */
public class AuctionRunner {
    private final AuctionClient client;
    private final Auction.AuctionContext context;

    AuctionRunner(AuctionClient client, Auction.AuctionContext context) {
        this.client = client;
        this.context = context;
    }

    void start(final AuctionListener listener) {
        // The request must be stored before requestAuction, because the HTTP client reads the
        // stored request when its thread runs.
        client.setAuctionRequest(new Auction.AuctionRequest(
                StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 12), context.adType, context.bidders));
        client.requestAuction(new AuctionClient.AuctionCallback() {
            @Override
            public void onAuctionComplete(AuctionResult result) {
                // Clients build the result without an ad type, so it is set here before the
                // listener sees it; until then getAdType returns null.
                result.adType = context.adType;
                listener.onResult(result);
            }
        });
    }

    /**
     * The winner's ad was shown: this auction is over.
     */
    void notifyWinner() {
        Logger.debug("winner shown: " + context.adType);
        // With the HTTP client, cancel disconnects the last connection, so a request that is still
        // running fails and completes with no bids.
        client.cancel();
    }

    public interface AuctionListener {
        void onResult(AuctionResult result);
    }

    /**
     * An ad unit that takes part in auctions, with its network's bidder token.
     */
    public static class Bidder {
        private final AdUnitInfo adUnitInfo;
        private final String token;

        Bidder(AdUnitInfo adUnitInfo, String token) {
            this.adUnitInfo = adUnitInfo;
            this.token = token;
        }

        public AdUnitInfo getAdUnitInfo() {
            return adUnitInfo;
        }

        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            return "Bidder{" + adUnitInfo.unitId + ", " + adUnitInfo.network + '}';
        }
    }

    /**
     * Adds nothing to Bidder; it is the same data under another type name.
     */
    public static class AuctionCandidate extends Bidder {
        public AuctionCandidate(AdUnitInfo adUnitInfo, String token) {
            super(adUnitInfo, token);
        }
    }

    /**
     * A bidder's price and the payload its unit loads with when it wins.
     */
    public static class Bid {
        private final Bidder bidder;
        private final double price;
        private final String payload;

        public Bid(Bidder bidder, double price, String payload) {
            this.bidder = bidder;
            this.price = price;
            this.payload = payload;
        }

        public Bidder getBidder() {
            return bidder;
        }

        public double getPrice() {
            return price;
        }

        public String getPayload() {
            return payload;
        }

        @Override
        public String toString() {
            return "Bid{" + bidder + ", price=" + price + '}';
        }
    }

    public static class AuctionResult {
        private final String auctionId;
        private final List<Bid> bids;
        /**
         * Left null by the constructor and set only in start's callback.
         */
        private AdType adType;

        public AuctionResult(String auctionId, List<Bid> bids) {
            this.auctionId = auctionId;
            this.bids = bids;
        }

        public AdType getAdType() {
            return adType;
        }

        public List<Bid> getBids() {
            return bids;
        }

        /**
         * The bidders that answered with a bid.
         */
        public List<Bidder> getBidders() {
            // Gives one entry per bid, in bid order, so a bidder that got two bids appears twice.
            List<Bidder> bidders = new ArrayList<>(bids.size());
            for (Bid bid : bids) {
                bidders.add(bid.getBidder());
            }
            return bidders;
        }

        /**
         * The highest bid; the first of equal bids; null without bids.
         */
        public Bid getWinningBid() {
            Bid winner = null;
            for (Bid bid : bids) {
                // The strict greater-than keeps the earlier of two equal prices: bids of 1.5, 2.0
                // and 2.0 give the one at index 1.
                if (winner == null || bid.getPrice() > winner.getPrice()) {
                    winner = bid;
                }
            }
            return winner;
        }

        @Override
        public String toString() {
            return "AuctionResult{auctionId='" + auctionId + "', adType=" + adType + ", bids=" + bids + '}';
        }
    }
}
