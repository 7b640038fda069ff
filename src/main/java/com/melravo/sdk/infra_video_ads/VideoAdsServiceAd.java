package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one view of one placement: startView fetches a view token in the background and
 * reportShowEnding later reports how the view ended. Both run on one single-thread executor, so an
 * ending report is always sent after the start-view request.
 */
public class VideoAdsServiceAd {
    private VideoAdsServiceHttpApiClient apiClient;
    private String placementId;
    private String sessionToken;
    private volatile String viewToken;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Released only when startView gets a token. If that request fails, the latch stays closed and
     * an ending report waits its full timeout, then is dropped with a warning.
     */
    private CountDownLatch viewTokenLatch = new CountDownLatch(1);

    VideoAdsServiceAd(String baseUrl, String placementId) {
        this.apiClient = new VideoAdsServiceHttpApiClient(baseUrl);
        this.placementId = placementId;
    }

    /**
     * May be called once per instance; a second call trips the assertion because the session token
     * is already set.
     */
    void startView(final String sessionToken) {
        Logger.assertTrue(this.sessionToken == null);
        this.sessionToken = sessionToken;
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    viewToken = apiClient.startView(sessionToken, placementId);
                    viewTokenLatch.countDown();
                } catch (VideoAdsException e) {
                    Logger.error("Error calling StartView: " + e.getMessage());
                }
            }
        });
    }

    void reportShowEnding(final ShowEndingType endingType) {
        // Checked on the caller's thread: an ending is queued once the view was started, and the
        // task waits for the start-view response to deliver the token.
        if (!StringUtil.isNullOrEmpty(this.sessionToken)) {
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Give the start-view request up to a minute to deliver the view token.
                        if (!viewTokenLatch.await(60L, TimeUnit.SECONDS)) {
                            Logger.warn("No viewToken, did not notify IVAS");
                            return;
                        }
                        switch (endingType) {
                            case COMPLETE:
                                apiClient.completeView(sessionToken, viewToken);
                                return;
                            case CANCEL:
                                apiClient.cancelView(sessionToken, viewToken);
                                return;
                            case ERROR:
                                apiClient.reportViewError(sessionToken, viewToken);
                                return;
                            default:
                                return;
                        }
                    } catch (VideoAdsException | InterruptedException e) {
                        Logger.error("Error calling StartView: " + e.getMessage());
                    }
                }
            });
        } else {
            Logger.warn("No viewToken, did not notify IVAS");
        }
    }

    public void shutdown() {
        // Interrupts a running task, which ends a latch wait through the InterruptedException
        // branch; queued reports are discarded.
        this.executor.shutdownNow();
    }

    enum ShowEndingType {
        COMPLETE,
        CANCEL,
        ERROR
    }
}
