// Stand-in for Fyber's (Inneractive) SDK, written for this project with only the members the
// providers call.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad spot. A request fills unless the spot id contains "nofill"; the first unit controller
 * added is the selected one. Callbacks are posted to the main looper.
 */
public class InneractiveAdSpot {
    /** Told the result of requestAd, on the main thread. */
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<InneractiveUnitController> controllers = new ArrayList<>();
    private RequestListener requestListener;
    private volatile String spotId;
    private volatile boolean ready;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
        controllers.add(controller);
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        spotId = request.getSpotId();
        ready = false;
        handler.post(() -> {
            if (spotId == null || spotId.contains("nofill") || controllers.isEmpty()) {
                if (requestListener != null) {
                    requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
                }
            } else {
                ready = true;
                if (requestListener != null) requestListener.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return controllers.isEmpty() ? null : controllers.get(0);
    }

    /** Takes the loaded ad for a show; false when none is ready. */
    boolean takeAd() {
        boolean wasReady = ready;
        ready = false;
        return wasReady;
    }

    /**
     * Whether a spot is rewarded is its configuration on the network's side: here a spot whose id
     * contains "reward" is.
     */
    boolean isRewarded() {
        return spotId != null && spotId.toLowerCase().contains("reward");
    }
}
