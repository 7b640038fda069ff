/*
 * Carries one auction over HTTP. requestAuction starts a thread named "auction" that builds JSON
 * from the stored request, posts it, parses the bids and calls back from that thread. The request
 * must be set before requestAuction. Network, status, parsing and cancel exceptions are logged and
 * turned into an empty bid list, so the callback still gets a result when the request fails.
 */
package com.melravo.sdk.mediation;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Auction client of the auction URL: posts the bidders (unit id, network, token) and reads back
 * the bids (unit id, price, payload) within the auction timeout, on its own thread. A failed or
 * late answer gives a result without bids.
 */
class HttpAuctionClient implements AuctionClient {
    private final String url;
    private final int timeoutMs;
    private Auction.AuctionRequest auctionRequest;
    /**
     * Volatile so that cancel, called on another thread, sees the connection the auction thread
     * opened last.
     */
    private volatile HttpURLConnection connection;

    HttpAuctionClient(String url, long timeoutMs) {
        this.url = url;
        // The timeout is narrowed to int because HttpURLConnection takes its timeouts as int
        // milliseconds.
        this.timeoutMs = (int) timeoutMs;
    }

    @Override
    public void setAuctionRequest(Auction.AuctionRequest auctionRequest) {
        this.auctionRequest = auctionRequest;
    }

    @Override
    public void requestAuction(final AuctionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty so that a failed request still gives a result.
                List<AuctionRunner.Bid> bids = new ArrayList<>();
                try {
                    bids = requestBids();
                } catch (Exception e) {
                    Logger.warn("Auction request failed", e);
                }
                // Runs on the auction thread, after success or failure.
                callback.onAuctionComplete(new AuctionRunner.AuctionResult(auctionRequest.auctionId, bids));
            }
        }, "auction").start();
    }

    private List<AuctionRunner.Bid> requestBids() throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("auctionId", auctionRequest.auctionId);
        request.addProperty("adType", auctionRequest.adType.name());
        JsonArray bidders = new JsonArray();
        for (AuctionRunner.Bidder bidder : auctionRequest.bidders) {
            JsonObject item = new JsonObject();
            item.addProperty("unitId", bidder.getAdUnitInfo().unitId);
            item.addProperty("network", bidder.getAdUnitInfo().network.name());
            item.addProperty("token", bidder.getToken());
            bidders.add(item);
        }
        request.add("bidders", bidders);

        connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout applies to connecting and to each read, so a whole request can take
            // longer than one timeout.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            String body;
            // getInputStream throws an IOException on an error status such as 500, and the auction
            // then ends with no bids.
            try (InputStream in = connection.getInputStream()) {
                body = StreamUtil.readToString(in, new byte[1024]);
            }
            List<AuctionRunner.Bid> bids = new ArrayList<>();
            // Expects an object with a "bids" array; a missing array or field throws, and every
            // bid of that answer is dropped.
            for (JsonElement element : new Gson().fromJson(body, JsonObject.class).getAsJsonArray("bids")) {
                JsonObject bid = element.getAsJsonObject();
                for (AuctionRunner.Bidder bidder : auctionRequest.bidders) {
                    // Bids are matched to bidders by unit id. A bid for an unknown unit is
                    // ignored, and each bidder sharing that unit id gets its own Bid.
                    if (bidder.getAdUnitInfo().unitId.equals(bid.get("unitId").getAsString())) {
                        bids.add(new AuctionRunner.Bid(bidder, bid.get("price").getAsDouble(), bid.get("payload").getAsString()));
                    }
                }
            }
            return bids;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void cancel() {
        // Read once into a local so the null check and the disconnect act on the same connection;
        // disconnecting can make the auction thread's pending I/O fail and finish with no bids.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
