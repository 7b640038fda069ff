// Stand-in for the Google Mobile Ads SDK (AdMob / Google Ad Manager), written for this project with
// only the members the providers call.
package com.google.ads.mediation.admob;

/**
 * The key under which AdMob's own network extras (e.g. "npa") are added to an AdRequest.
 */
public class AdMobAdapter {
}
