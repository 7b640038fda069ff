// Stand-in for the Meta Audience Network SDK, written for this project with only the members the
// providers call.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the token that an auction sends as this network's bid request.
 */
public class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return "token-" + UUID.randomUUID();
    }
}
