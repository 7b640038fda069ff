package com.melravo.sdk.mediation;

import android.content.Context;

/**
 * One ad unit of one network: loads and shows its ad and reports through its AdListener. The
 * token is the auction's bid payload, or null outside an auction.
 */
public interface AdProvider {
    void load(Context context, String token);

    void showAd(Context context);

    void destroy();

    String getName();

    String getBidderToken();

    void setListener(AdListener listener);
}
