/*
 * A default AdListener where every callback calls Logger.assertMethodNotCalled.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

/**
 * Subclass it and override only the callbacks you expect. An override must not call super, since
 * each default here runs the assertion.
 */
public class AssertMethodNotCalledIfNotOverriddenAdListener implements AdListener {
    @Override
    public void onClicked() {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onClosed() {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onFailedToLoad(AdError adError) {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onFailedToShow(AdError adError) {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onImpression() {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onLoaded(String providerName) {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onNoLongerAvailable() {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onOpened() {
        Logger.assertMethodNotCalled();
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        Logger.assertMethodNotCalled();
    }
}
