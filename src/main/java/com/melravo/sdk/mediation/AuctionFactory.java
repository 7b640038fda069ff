package com.melravo.sdk.mediation;

/**
 * Makes the runner of an auction: over the mock client in test mode, over the HTTP client of the
 * auction URL otherwise.
 */
class AuctionFactory {
    static AuctionRunner create(Auction.AuctionContext context) {
        AuctionClient client = context.testMode
                ? new MockAuctionClient()
                : new HttpAuctionClient(context.auctionUrl, context.auctionTimeoutMs);
        return new AuctionRunner(client, context);
    }
}
