/*
 * Shares one AdProvider among several holders, each keyed by a holderId and owning an AdListener,
 * and runs a small state machine (NOT_LOADED, LOADING, LOAD_FAILED, LOADED, SHOWING) driven by
 * loadAd, show and the provider's callbacks. Each provider callback updates state and then fans
 * out through notifyHolders, which reaches only holders whose event set contains that
 * notification. After a load outcome, the holders that were notified get a new event set. Every
 * listener call is posted through ThreadUtil.runOnMainThread. A holderId must be registered with
 * addHolder before loadAd or show; removeHolder releases to the pool and destroys the provider
 * once the last holder is gone.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtil;
import com.melravo.sdk.common.TimeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SharedAdProvider {
    /**
     * Given to a holder that asks to load, so it hears whichever load outcome comes first.
     */
    private static EnumSet<NotificationType> loadEvents = EnumSet.of(NotificationType.LOADED,
            NotificationType.FAILED_TO_LOAD);
    /**
     * After a successful load, the holder only needs to learn that the ad went away.
     */
    private static EnumSet<NotificationType> availableEvents = EnumSet.of(NotificationType.NO_LONGER_AVAILABLE);
    /**
     * NONE is never passed to notifyHolders by any callback here, so a holder with this set hears
     * nothing.
     */
    private static EnumSet<NotificationType> noEvents = EnumSet.of(NotificationType.NONE);
    /**
     * Given only to the holder that calls show, so only it hears the show lifecycle, including
     * NO_LONGER_AVAILABLE after the ad closes.
     */
    private static EnumSet<NotificationType> showEvents = EnumSet.of(
            NotificationType.ON_OPENED, NotificationType.ON_IMPRESSION, NotificationType.ON_CLOSED,
            NotificationType.ON_CLICKED,
            NotificationType.ON_REWARDED_VIDEO_COMPLETE,
            NotificationType.NO_LONGER_AVAILABLE, NotificationType.ON_FAILED_TO_SHOW
    );
    /**
     * Set in onLoaded and read when onLoaded is posted, including the replay to holders that join
     * after loading finished.
     */
    private String loadedProviderName;
    /**
     * Stored before ON_REWARDED_VIDEO_COMPLETE is fanned out, because the posted runnables read
     * this field when they run.
     */
    private Reward reward;

    private enum State {
        NOT_LOADED,
        LOADING,
        LOAD_FAILED,
        LOADED,
        SHOWING
    }

    enum NotificationType {
        NONE,
        LOADED,
        FAILED_TO_LOAD,
        NO_LONGER_AVAILABLE,
        ON_OPENED,
        ON_IMPRESSION,
        ON_CLOSED,
        ON_CLICKED,
        ON_REWARDED_VIDEO_COMPLETE,
        ON_FAILED_TO_SHOW
    }

    /**
     * Equality and hash depend only on holderId, so the listener and events play no part in
     * comparisons.
     */
    static class HolderEntry {
        private String holderId;
        private AdListener listener;
        /**
         * A newly added holder hears nothing until loadAd or show gives it a real event set.
         */
        private EnumSet<NotificationType> events = EnumSet.of(NotificationType.NONE);

        HolderEntry(String holderId, AdListener listener) {
            this.holderId = holderId;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HolderEntry holderEntry = (HolderEntry) o;

            if (holderId != null ? !holderId.equals(holderEntry.holderId)
                    : holderEntry.holderId != null)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return holderId != null ? holderId.hashCode() : 0;
        }

        void setEvents(EnumSet<NotificationType> events) {
            this.events = events;
        }

        boolean isListening(NotificationType eventType) {
            return events.contains(eventType);
        }

        public AdListener getListener() {
            return listener;
        }
    }

    private final AppMediationSettings settings;
    private ProviderConfig config;
    private AdProvider provider;
    private Map<String, HolderEntry> holders = new HashMap<>();
    private State state = State.NOT_LOADED;
    /**
     * Together with lastError, this drives the fast-fail window in loadAd.
     */
    private long lastFailTime = 0;
    private AdError lastError = AdError.UNKNOWN;

    SharedAdProvider(AppMediationSettings settings, final ProviderConfig config,
            AdProvider provider) {
        this.settings = settings;
        this.config = config;
        this.provider = provider;
        // Load outcomes and NO_LONGER_AVAILABLE change state; the show-lifecycle callbacks only
        // notify, so state stays SHOWING until onNoLongerAvailable resets it.
        provider.setListener(new AdListener() {
            @Override
            public void onLoaded(final String providerName) {
                Logger.d(config.unitId + ": " + providerName);
                loadedProviderName = providerName;
                state = State.LOADED;
                List<HolderEntry> statefulListeners = notifyHolders(NotificationType.LOADED);
                // Holders that just heard LOADED switch to availableEvents, so a later
                // NO_LONGER_AVAILABLE still reaches them.
                applyHolderEvents(statefulListeners, availableEvents);
            }

            @Override
            public void onFailedToLoad(AdError error) {
                Logger.d(config.unitId + ":  error: " + error);
                state = State.LOAD_FAILED;
                lastError = error;
                // Start of the retry window that loadAd measures against RetryPolicy's delay.
                lastFailTime = System.currentTimeMillis();
                List<HolderEntry> statefulListeners = notifyHolders(NotificationType.FAILED_TO_LOAD);
                applyHolderEvents(statefulListeners, noEvents);
            }

            @Override
            public void onNoLongerAvailable() {
                // Back to NOT_LOADED so the next loadAd starts a fresh load instead of replaying
                // or failing fast.
                state = State.NOT_LOADED;
                List<HolderEntry> statefulListeners = notifyHolders(NotificationType.NO_LONGER_AVAILABLE);
                applyHolderEvents(statefulListeners, noEvents);
            }

            @Override
            public void onOpened() {
                notifyHolders(NotificationType.ON_OPENED);
            }

            @Override
            public void onImpression() {
                notifyHolders(NotificationType.ON_IMPRESSION);
            }

            @Override
            public void onClosed() {
                notifyHolders(NotificationType.ON_CLOSED);
            }

            @Override
            public void onClicked() {
                notifyHolders(NotificationType.ON_CLICKED);
            }

            @Override
            public void onRewardedVideoCompleted(Reward reward) {
                SharedAdProvider.this.reward = reward;
                notifyHolders(NotificationType.ON_REWARDED_VIDEO_COMPLETE);
            }

            @Override
            public void onFailedToShow(AdError error) {
                notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
            }
        });
    }

    String getProviderName() {
        // This is the wrapped provider's simple class name, not the name reported in onLoaded.
        return provider.getClass().getSimpleName();
    }

    ProviderConfig getConfig() {
        return config;
    }

    @UiThread
    void show(Context context, final String holderId) {
        // Only the caller hears that nothing is loaded, not the holder of an ad being shown.
        if (state != State.LOADED) {
            Logger.i(holderId + ": Show called, but AdProvider not loaded. " + config + " caller: "
                    + holderId + " . Aborting show.");
            // Only an existing holder is told; an unknown holderId just logs and returns.
            final HolderEntry caller = holders.get(holderId);
            if (caller != null) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        caller.getListener().onFailedToShow(AdError.SHOW_FAILED);
                    }
                });
            }
            return;
        }
        HolderEntry holder = holders.get(holderId);
        if (holder == null) {
            CrashReporter.getInstance().report(HandledExceptionKeys.ILLEGAL_STATE,
                    new IllegalStateException("could not find holder for holderId: " + holderId));
            // Reaches every holder listening for ON_FAILED_TO_SHOW, which means only holders that
            // earlier received showEvents.
            notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
            return;
        }
        // Other holders keep their own sets; for example, those with availableEvents still learn
        // when this ad is no longer available.
        holder.setEvents(showEvents);
        // While SHOWING, loadAd answers with INTERNAL_ERROR instead of loading.
        state = State.SHOWING;
        provider.showAd(context);
    }

    void addHolder(String holderId, AdListener caller) {
        HolderEntry entry = new HolderEntry(holderId, caller);
        // A duplicate holderId is only flagged: put has already replaced the earlier entry.
        Logger.check(holders.put(holderId, entry) == null);
        Logger.i(config + " now has " + holders.size() + " holders");
    }

    void removeHolder(final String holderId) {
        HolderEntry removed = holders.remove(holderId);
        if (removed != null) {
            Logger.i(config + " now has " + holders.size() + " holders");
            // Called once per holder actually removed; an unknown holderId releases nothing.
            SharedAdProviderPool.release(this);
            if (holders.size() == 0) {
                Logger.i("Freeing adProvider: " + config);
                provider.destroy();
            }
        }
    }

    @UiThread
    void loadAd(Context context, final String holderId) {
        final HolderEntry holder = holders.get(holderId);
        if (holder == null) {
            CrashReporter.getInstance().report(HandledExceptionKeys.ILLEGAL_STATE,
                    new IllegalStateException("could not find holder for holderId: " + holderId));
            return;
        }
        // Set before the LOADING check so a holder that joins mid-load still hears the pending
        // outcome.
        holder.setEvents(loadEvents);
        if (state == State.LOADING) {
            Logger.i("Already loading, aborting.");
            return;
        }

        if (state == State.SHOWING) {
            Logger.w("Loading a SHOWING ad should never happen.");
            holder.setEvents(noEvents);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onFailedToLoad(AdError.INTERNAL_ERROR);
                }
            });
            return;
        }

        if (state == State.LOADED) {
            // The ad is already loaded, so onLoaded is replayed to this holder alone without a new
            // provider load.
            holder.setEvents(availableEvents);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onLoaded(loadedProviderName);
                }
            });
            return;
        }

        int delaySeconds = RetryPolicy.delaySeconds(lastError, settings);
        // Example: if RetryPolicy gives 30 and the last failure was 10,000 ms ago, 10,000 <
        // 30,000, so the holder gets lastError right away. Only LOAD_FAILED is checked, so
        // NOT_LOADED always loads.
        if (state == State.LOAD_FAILED && TimeUtil.elapsedSince(lastFailTime) < delaySeconds * 1000) {
            Logger.i("Fast failing subsequent load request");
            holder.setEvents(noEvents);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onFailedToLoad(lastError);
                }
            });
            return;
        }
        // Set before provider.load, so a callback that fires during that call sets LOADED or
        // LOAD_FAILED last and is not overwritten.
        state = State.LOADING;
        provider.load(context);
    }

    /**
     * Iterates a copy of the holders so changes to the map during the loop do not affect it.
     * Returns the holders actually notified so callers can change their event sets. The posted
     * runnables read loadedProviderName, lastError and reward when they run, not when they are
     * posted.
     */
    private List<HolderEntry> notifyHolders(final NotificationType type) {
        Logger.d(config.unitId + ": Starting to notify holders of: " + type.name());
        StringBuilder buf = new StringBuilder("Notified: " + type + " to: ");

        // Iterate over a copy of the holders.
        List<HolderEntry> notifiedHolders = new ArrayList<>();
        for (final HolderEntry holder : new ArrayList<>(holders.values())) {
            if (holder.isListening(type)) {
                notifiedHolders.add(holder);
                buf.append(holder.holderId).append(", ");
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdListener requester = holder.getListener();
                        switch (type) {
                            case LOADED:
                                requester.onLoaded(loadedProviderName);
                                return;
                            case FAILED_TO_LOAD:
                                requester.onFailedToLoad(lastError);
                                return;
                            case NO_LONGER_AVAILABLE:
                                requester.onNoLongerAvailable();
                                return;
                            case ON_CLOSED:
                                requester.onClosed();
                                return;
                            case ON_OPENED:
                                requester.onOpened();
                                return;
                            case ON_IMPRESSION:
                                requester.onImpression();
                                return;
                            case ON_CLICKED:
                                requester.onClicked();
                                return;
                            case ON_REWARDED_VIDEO_COMPLETE:
                                requester.onRewardedVideoCompleted(reward);
                                return;
                            case ON_FAILED_TO_SHOW:
                                requester.onFailedToShow(AdError.SHOW_FAILED);
                                return;
                            // NONE, and any type not listed above, posts no callback.
                            default:
                                break;
                        }
                    }
                });
            }
        }
        Logger.i(buf.toString());
        return notifiedHolders;
    }

    /**
     * Stores the same static EnumSet instance in every entry, because setEvents keeps the
     * reference it is given.
     */
    private void applyHolderEvents(List<HolderEntry> statefulListeners, EnumSet<NotificationType> events) {
        for (HolderEntry holder : statefulListeners) {
            holder.setEvents(events);
        }
    }
}
