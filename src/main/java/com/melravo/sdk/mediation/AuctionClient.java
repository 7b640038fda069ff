package com.melravo.sdk.mediation;

/**
 * Asks bidders for bids on one auction request and calls back with the result.
 */
public interface AuctionClient {
    interface AuctionCallback {
        void onAuctionComplete(AuctionRunner.AuctionResult result);
    }

    void setAuctionRequest(Auction.AuctionRequest auctionRequest);

    void requestAuction(AuctionCallback callback);

    void cancel();
}
