/*
 * Wraps another AdListener through DelegatingAdListener and sends an analytics event for each
 * callback before passing it on to the parent's handling. Every event carries the same eventParams
 * map given at construction, a short event code, and extra key and value strings, such as the
 * error name for failures or the reward name and amount.
 */
package com.melravo.sdk.mediation;

import java.util.Map;

public class DelegatingAdListenerWithEventSending extends DelegatingAdListener {
    private Map<String, Object> eventParams;

    DelegatingAdListenerWithEventSending(AdListener adListener, String placementName, String adProviderName, Map<String, Object> eventParams) {
        super(adListener, placementName, adProviderName);
        this.eventParams = eventParams;
    }

    @Override
    public void onClicked() {
        // An empty array is the same as passing no extra parameters.
        sendEvent("OIC", new String[0]);
        super.onClicked();
    }

    @Override
    public void onClosed() {
        sendEvent("OC", new String[0]);
        super.onClosed();
    }

    @Override
    public void onFailedToLoad(AdError error) {
        // The event is sent before forwarding, so an exception thrown while sending prevents the
        // callback from reaching the parent.
        sendEvent("OF", "re", error.name());
        super.onFailedToLoad(error);
    }

    @Override
    public void onFailedToShow(AdError error) {
        sendEvent("OFS", "re", error.name());
        super.onFailedToShow(error);
    }

    @Override
    public void onImpression() {
        sendEvent("OI", new String[0]);
        super.onImpression();
    }

    @Override
    public void onLoaded(String name) {
        sendEvent("OL", new String[0]);
        super.onLoaded(name);
    }

    @Override
    public void onOpened() {
        sendEvent("OO", new String[0]);
        super.onOpened();
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        // The reward is read before forwarding, so a null reward throws here and the parent never
        // sees the completion.
        sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
        super.onRewardedVideoCompleted(reward);
    }

    /**
     * The varargs are read as alternating key and value strings, such as "re" followed by the
     * error name.
     */
    protected void sendEvent(String eventName, String... params) {
        EventsSender.getInstance().send(new EventsSender.Event(eventName, this.eventParams, params));
    }
}
