// Stand-in for AdColony's SDK, written for this project with only the members the providers
// call.
package com.adcolony.sdk;

/**
 * A filled interstitial. A show opens it, rewards a rewarded zone through the reward listener, and
 * closes it; a shown or destroyed ad is expired.
 */
public class AdColonyInterstitial {
    private final AdColonyZone zone;
    private final AdColonyInterstitialListener listener;
    private volatile boolean expired;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zone = new AdColonyZone(zoneId);
        this.listener = listener;
    }

    public String getZoneID() {
        return zone.getZoneID();
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        AdColony.HANDLER.post(() -> {
            listener.onOpened(this);
            AdColonyRewardListener rewardListener = AdColony.rewardListener;
            if (zone.isRewarded() && rewardListener != null) {
                rewardListener.onReward(new AdColonyReward(zone.getZoneID(), "reward", 1, true));
            }
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        expired = true;
        return true;
    }
}
