/*
 * Maps an ad unit to a concrete provider. It wraps the unit, the instructions' settings and
 * segments into one ProviderConfig, then switches on the network. Networks with a rewarded and an
 * interstitial class pick one by ad type; the rest get a single full-screen class.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.providers.adcolony.AdColonyFullScreenAdProvider;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.fyber.FyberFullScreenAdProvider;
import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceInterstitialProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

/**
 * Builds the provider of an ad unit's network and ad type. A network with no provider gives null,
 * and the unit is left out.
 */
class AdProviderFactory {
    static AdProvider create(Activity activity, AdUnitInfo info, MediationInstructions mi) {
        // Instructions without mediation settings get a default AppMediationSettings, so providers
        // built here never receive null settings.
        AppMediationSettings settings = mi.getMediationSettings() != null ? mi.getMediationSettings() : new AppMediationSettings();
        // The activity is passed as the provider's context.
        ProviderConfig config = new ProviderConfig(activity, info.adType, info.network, info.appId, info.adUnitId,
                info.adUnitType, settings, mi.getExternalMediationSegments());
        // Any ad type other than REWARDED_VIDEO, which today means INTERSTITIAL, takes the
        // interstitial branch.
        boolean rewarded = info.adType == AdType.REWARDED_VIDEO;
        switch (info.network) {
            case ADMOB:
            // GAM units use the same Admob provider classes as ADMOB.
            case GAM:
                return rewarded ? new AdmobRewardedVideoProvider(config) : new AdmobInterstitialProvider(config);
            case FAN:
                return rewarded ? new FacebookRewardedVideoProvider(config) : new FacebookInterstitialProvider(config);
            case IRONSOURCE:
                return rewarded ? new IronSourceRewardedVideoProvider(config) : new IronSourceInterstitialProvider(config);
            case UNITY:
                // These networks have one class for both ad types; the ad type reaches it through
                // the config.
                return new UnityFullScreenAdProvider(config);
            case VUNGLE:
                return new VungleFullScreenAdProvider(config);
            case HYPRMX:
                return new HyprmxFullScreenAdProvider(config);
            case OGURY:
                return new OguryFullScreenAdProvider(config);
            case FYBER:
                return new FyberFullScreenAdProvider(config);
            case ADCOLONY:
                return new AdColonyFullScreenAdProvider(config);
            default:
                // The warning carries the unit's toString, which shows its id, type, network and
                // rpm.
                Logger.warn("No provider for network " + info.network + ", unit left out: " + info);
                return null;
        }
    }
}
