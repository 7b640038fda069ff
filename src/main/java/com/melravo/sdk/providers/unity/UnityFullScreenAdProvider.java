/*
 * Connects one Unity Ads full-screen placement, interstitial or rewarded, to the mediation
 * AdProvider interface. The constructor takes the placement from the ad unit id and may start the
 * Unity SDK, and load may start it instead, depending on the app's initialization policy. load
 * updates Unity's consent metadata when consent has changed, waits out the rest of the init
 * window, then reports loaded or failed by polling isReady. showAd adds the inner listener and
 * shows the ad. That listener filters events by placement, tracks them, forwards them to the
 * AdListener on the main thread, and removes itself when the show ends.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThreadExecutor;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.config.ProviderConfig;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkInitializationMode;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import java.util.concurrent.atomic.AtomicLong;

public class UnityFullScreenAdProvider implements AdProvider, Proguard.KeepMethods {
	/**
	 * Shared across all instances. It is 0 when Unity init has not started or failed, and
	 * otherwise holds the wall-clock ms when init began, which load uses to work out its delay.
	 */
	private static AtomicLong initStartTime = new AtomicLong(0);
	private final String placementId;
	private final AdType adType;
	private final String gameId;
	private final AppMediationSettings settings;
	private final AdEventTracker eventTracker;
	private AdListener listener;
	private UnityAdsListener unityListener = new UnityAdsListener();
	/**
	 * Shared across instances and starts null, so the first load with a non-null consent writes
	 * the metadata, and later loads write it only when consent changes.
	 */
	private static Pam.PrivacyConsent lastPrivacyConsent;

	public UnityFullScreenAdProvider(final ProviderConfig config) {
		// The ad unit id must contain a colon, or this throws out of the constructor. The
		// placement is the part after the first colon, e.g. "abc:rewardedVideo" gives
		// "rewardedVideo".
		placementId = config.adUnitId.split(":")[1];
		adType = config.adType;
		settings = config.settings;
		gameId = config.appId;
		eventTracker = new AdEventTracker(AdNetworkType.UNITY, adType, gameId, config.adUnitId, getSdkVersion());
		// Has effect only when the policy is INIT_AD_NETWORKS_ON_CONSTRUCTION; load passes
		// INIT_AD_NETWORKS_ON_FIRST_LOAD, so only the matching call site starts Unity.
		initializeSDKIfNeeded(config.context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_CONSTRUCTION);
	}

	public static String getSdkVersion() {
		return UnityAds.getVersion();
	}

	/**
	 * Starts Unity only when the given mode equals the configured policy, no start is recorded,
	 * and Unity reports itself uninitialized. Below API 19 it only reports.
	 */
	@SuppressWarnings("WeakerAccess")
	private void initializeSDKIfNeeded(final Context context, final AdNetworkInitializationMode mode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			CrashReporter.getInstance().report(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK 19 and up");
			return;
		}
		// The shared static initStartTime makes initialization happen at most once per process
		// across all instances. It is set before the call and cleared when the call throws, so a
		// later call retries.
		if (mode == this.settings.getAdNetworksInitializationPolicy() && initStartTime.get() == 0 && !UnityAds.isInitialized()) {
			try {
				Logger.info("Initializing...");
				initStartTime.set(System.currentTimeMillis());
				// The context must be an Activity, or this cast throws. The exception is caught
				// here and reported.
				UnityAds.initialize(((Activity) context), gameId, settings.isInTestMode());
			} catch (Throwable ex) {
				initStartTime.set(0);
				CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "initializing unity", ex);
			}
		}
	}

	/**
	 * Tracks OFS with the reason, then calls onFailedToShow on the main thread; the listener field
	 * is read when the runnable runs.
	 */
	private void sendFailToShowEvent(final String errorResult) {
		eventTracker.track("OFS", "re", "UnityFullScreenAdProvider: " + errorResult);
		MainThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (listener != null) {
						listener.onFailedToShow(AdError.SHOW_FAILED);
					}
				} catch (Throwable ex) {
					CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
				}
			}
		});
	}

	/**
	 * With no listener set, the failure is only tracked and nothing is posted.
	 */
	private void sendFailedToLoad(final AdError adError, final String errorResult) {
		eventTracker.track("OF", "re", errorResult);
		if (listener != null) {
			MainThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onFailedToLoad(adError);
					} catch (Throwable ex) {
						CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
					}
				}
			});
		}
	}

	public AdType getAdType() {
		return adType;
	}

	@Override
	public void load(final Context context, final String extra) {
		try {
			Logger.logLoad();
			eventTracker.track("LC");
			// Below API 19 the load fails with INVALID_REQUEST and the runner is never scheduled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				CrashReporter.getInstance().report(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK 19 and up");
				sendFailedToLoad(AdError.INVALID_REQUEST, "Unity supports SDK 19 and up");
				return;
			}
			initializeSDKIfNeeded(context, AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD);
			Runnable loadRunner = new Runnable() {
				@Override
				public void run() {
					try {
						Logger.logEvent("Unity Load Runner");
						final Pam.PrivacyConsent privacyConsent = Pam.getPrivacyConsent();
						// Enum values are compared by identity, so the metadata is written again
						// only when the consent value changes.
						if (lastPrivacyConsent != privacyConsent) {
							lastPrivacyConsent = privacyConsent;
							Logger.info("Setting unity consent to: " + privacyConsent.name());
							MetaData unityGdpr = new MetaData(context);
							// Only NON_RESTRICTED counts as consent given; both keys get the same
							// value.
							final boolean consentGiven = privacyConsent == Pam.PrivacyConsent.NON_RESTRICTED;
							unityGdpr.set("gdpr.consent", consentGiven);
							unityGdpr.set("privacy.consent", consentGiven);
							unityGdpr.commit();
						}
						// Readiness is checked only after the delay, so a load made right after
						// init starts can still succeed.
						if (UnityAds.isReady(placementId)) {
							eventTracker.track("OL");
							if (listener != null) {
								MainThreadExecutor.execute(new Runnable() {
									@Override
									public void run() {
										try {
											listener.onLoaded(name());
										} catch (Throwable ex) {
											CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
										}
									}
								});
							}
						} else {
							// An initialized SDK with no ready ad means NO_FILL; an uninitialized
							// one means NOT_CONFIGURED.
							sendFailedToLoad(UnityAds.isInitialized() ? AdError.NO_FILL : AdError.NOT_CONFIGURED, "isReady=false");
						}
					} catch (Throwable ex) {
						// Failures inside the runner, such as in the metadata write, become
						// INTERNAL_ERROR with the exception message.
						CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, ex);
						sendFailedToLoad(AdError.INTERNAL_ERROR, ex.getMessage());
					}
				}
			};
			// Delay the load until Unity has had the configured time to finish initializing
			long startTime = initStartTime.get();
			long waitTime = 0;
			// A start time of 0 means no delay. Example: a 5-second setting with init begun 2000
			// ms ago gives diffToWait 5000 and waitTime 3000; after 5000 ms or more, waitTime
			// stays 0.
			if (startTime > 0) {
				long diff = System.currentTimeMillis() - startTime;
				long unityExactSecondsToWaitForInit = settings.getUnityExactSecondsToWaitForInit();
				long diffToWait = unityExactSecondsToWaitForInit * 1000;
				if (diff < diffToWait) {
					waitTime = diffToWait - diff;
					Logger.info("Waiting for Unity to initialize for " + waitTime + "ms.");
				}
			}
			// The runner always runs on the main thread, after waitTime ms (0 for no wait).
			MainThreadExecutor.execute(waitTime, loadRunner);
		} catch (Throwable ex) {
			CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_LOADING_ADD, ex);
			sendFailedToLoad(AdError.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public void setListener(AdListener listener) {
		// Callbacks read this field when they fire, so a listener set after load or show still
		// gets later events.
		this.listener = listener;
	}

	@Override
	public void showAd(Context context) {
		try {
			Logger.logEvent(placementId);
			eventTracker.track("SC");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				CrashReporter.getInstance().report(HandledExceptionKeys.REPORTED_EXCEPTION, "Unity supports SDK 19 and up");
				sendFailToShowEvent("Unity supports SDK 19 and up");
				return;
			}
			// The listener is added on every show and removed when the show ends or fails. Each
			// callback ignores events for other placements, because the Unity SDK reports events
			// from all placements to every listener that is added.
			UnityAds.addListener(unityListener);
			// A context that is not an Activity throws here. The catch removes the listener again
			// and reports a show failure.
			UnityAds.show(((Activity) context), placementId);
		} catch (Throwable ex) {
			Logger.error("error:", ex);
			UnityAds.removeListener(unityListener);
			CrashReporter.getInstance().report(HandledExceptionKeys.FAILED_SHOWING_ADD, ex);
			sendFailToShowEvent("exception");
		}
	}

	/**
	 * Passed to onLoaded; it differs from the "Unity" that getName returns.
	 */
	private String name() {
		return "UnityFullScreenAd";
	}

	@Override
	public void destroy() {
		// Stops Unity callbacks to this provider; the AdListener field is left as it is.
		UnityAds.removeListener(unityListener);
	}

	@Override
	public String getBidderToken() {
		// This provider supplies no bidder token.
		return null;
	}

	@Override
	public String getName() {
		return "Unity";
	}

	/**
	 * One instance per provider, added in showAd and removed on finish, on an initialized error,
	 * on a failed show call, or in destroy.
	 */
	private class UnityAdsListener implements IUnityAdsExtendedListener {

		@Override
		public void onUnityAdsClick(String placementId) {
			if (!UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
				return;
			}
			try {
				Logger.logEvent();
				eventTracker.track("OIC");
				if (listener != null) {
					MainThreadExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onClicked();
							} catch (Throwable ex) {
								CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
							}
						}
					});
				}
			} catch (Throwable ex) {
				CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
			}
		}

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placementId) {
			if (!UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
				return;
			}
			CrashReporter.getInstance().report(HandledExceptionKeys.REPORTED_EXCEPTION, "UnityAdsErrorCalled: " + unityAdsError.name() + " on: " + placementId);
			// When the SDK is not initialized the error is only reported, and the listener stays
			// added.
			if (UnityAds.isInitialized()) {
				UnityAds.removeListener(unityListener);
				sendFailToShowEvent(unityAdsError.name());
			}
		}

		@Override
		public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
			if (!UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
				return;
			}
			// The finish handling runs on the main thread, so listener calls and listener removal
			// happen there.
			MainThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					Logger.logEvent(UnityFullScreenAdProvider.this.placementId + " " + finishState.name());
					boolean rewarded = false;
					boolean failedToShow = false;
					boolean closed = false;

					// ERROR gives a failed show. COMPLETED on a rewarded ad gives rewarded and
					// closed, and on other ad types only closed. SKIPPED gives closed. Any other
					// state leaves all three flags false.
					switch (finishState) {
						case ERROR:
							Logger.warn(UnityFullScreenAdProvider.this.placementId + " failed to show ");
							failedToShow = true;
							break;
						case COMPLETED:
							if (adType == AdType.REWARDED_VIDEO) {
								rewarded = true;
								closed = true;
							}
							// non-rewarded completion is treated like a skip
						case SKIPPED:
							closed = true;
							break;
					}

					// Events are tracked in the order failed show, reward, close, and the listener
					// is then called in the same order.
					if (failedToShow) {
						eventTracker.track("OFS");
					}

					if (rewarded) {
						// The reward is always EMPTY_REWARD, whatever Unity reports.
						eventTracker.track("ORC", "rn", Reward.EMPTY_REWARD.getName(), "ra", Reward.EMPTY_REWARD.getAmount());
					}

					if (closed) {
						eventTracker.track("OC");
					}
					try {
						if (listener != null) {
							if (failedToShow) {
								listener.onFailedToShow(AdError.SHOW_FAILED);
							}
							if (rewarded) {
								listener.onRewardedVideoCompleted(Reward.EMPTY_REWARD);
							}
							if (closed) {
								listener.onClosed();
							}
						}
						// The listener is removed after the AdListener calls, but only if none of
						// them threw, since the catch skips this step.
						if (unityListener != null) {
							UnityAds.removeListener(unityListener);
						} else {
							CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "nil unity listener");
						}
					} catch (Throwable ex) {
						CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
					}
				}
			});
		}

		/**
		 * Readiness pushes are ignored; load polls isReady instead.
		 */
		@Override
		public void onUnityAdsReady(String placementId) {

		}

		@Override
		public void onUnityAdsStart(String placementId) {
			if (!UnityFullScreenAdProvider.this.placementId.equals(placementId)) {
				return;
			}
			try {
				Logger.logEvent();
				// A start counts as both an open and an impression, tracked as OO then OI, and
				// onOpened is called before onImpression.
				eventTracker.track("OO");
				eventTracker.track("OI");
				if (listener != null) {
					MainThreadExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onOpened();
								listener.onImpression();
							} catch (Throwable ex) {
								CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
							}
						}
					});
				}
			} catch (Throwable ex) {
				CrashReporter.getInstance().report(HandledExceptionKeys.UNEXPECTED_EXCEPTION, ex);
			}
		}

		@Override
		public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
		}
	}
}
