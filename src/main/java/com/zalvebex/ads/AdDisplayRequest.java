/*
 * The handler makes a request through Factory and parks it in the static activeAdDisplayRequest,
 * and the container's first resume starts it. Three flags steer the flow: started runs the preroll
 * or ad once, adIsUp sends later resumes to the adapter, and finished makes finish() run once.
 * finish() finishes the container, clears the static slot if it still holds this request, then
 * reports the outcome. Nothing is shown until a container has resumed, because showAd needs it.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseSDKConstants;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.TimestampProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * One ad display in a ContainerActivity: the optional preroll, the adapter's ad, the optional
 * postroll. It is the adapter's display listener, records everything in an AdDisplayOutcome and
 * hands that to the AdDisplayHandler's listener when it finishes (once).
 */
public class AdDisplayRequest implements AdAdapter.DisplayListener {
    private static final String TAG = "AdDisplayRequest";
    /**
     * Applied to the connect and the read timeout separately, so a beacon thread can wait up to
     * about 20 s.
     */
    private static final int BEACON_TIMEOUT_MS = 10000;

    /**
     * The request the next ContainerActivity takes; cleared when that request finishes.
     */
    @Nullable public static AdDisplayRequest activeAdDisplayRequest;

    /**
     * Makes the requests of the AdDisplayHandler.
     */
    public static class Factory {
        @NonNull private final PrerollFactory prerollFactory;
        @NonNull private final PostRollFactory postRollFactory;

        public Factory(@NonNull PrerollFactory prerollFactory, @NonNull PostRollFactory postRollFactory) {
            this.prerollFactory = prerollFactory;
            this.postRollFactory = postRollFactory;
        }

        @NonNull
        public AdDisplayRequest create(@NonNull AdZone zone, @NonNull AdAdapter adapter,
                                       @Nullable HashMap<String, String> options,
                                       @NonNull AdDisplayHandler.Listener listener,
                                       @NonNull TimestampProvider timestampProvider) {
            return new AdDisplayRequest(zone, adapter, options, listener, timestampProvider,
                    prerollFactory, postRollFactory);
        }
    }

    @NonNull private final AdZone zone;
    @NonNull private final AdAdapter adapter;
    /**
     * Never null, since the constructor swaps a null map for an empty one. So isOptionTrue and
     * getOption need no null check.
     */
    @NonNull private final HashMap<String, String> options;
    @NonNull private final AdDisplayHandler.Listener listener;
    @NonNull private final PrerollFactory prerollFactory;
    @NonNull private final PostRollFactory postRollFactory;
    @NonNull private final AdDisplayOutcome outcome;

    /**
     * Null until the first resume, and replaced on every resume, so a postroll or opened URL uses
     * the latest container.
     */
    @Nullable private ContainerActivity container;
    private boolean started;
    /** From asking the adapter to display until the ad closes or fails. */
    private boolean adIsUp;
    /**
     * Once set, closes, destroys and preroll answers no longer end the display again or report a
     * second outcome.
     */
    private boolean finished;

    AdDisplayRequest(@NonNull AdZone zone, @NonNull AdAdapter adapter,
                     @Nullable HashMap<String, String> options,
                     @NonNull AdDisplayHandler.Listener listener,
                     @NonNull TimestampProvider timestampProvider,
                     @NonNull PrerollFactory prerollFactory,
                     @NonNull PostRollFactory postRollFactory) {
        this.zone = zone;
        this.adapter = adapter;
        this.options = options != null ? options : new HashMap<String, String>();
        this.listener = listener;
        this.prerollFactory = prerollFactory;
        this.postRollFactory = postRollFactory;
        // The outcome takes its start time here, so event times run from the request's creation,
        // not from the container's resume.
        this.outcome = new AdDisplayOutcome(adapter, timestampProvider);
    }

    /**
     * The first resume starts the display (preroll or ad); a resume while the ad is up (back from
     * an opened URL) is passed on to the adapter.
     */
    public void onContainerActivityResumed(@NonNull ContainerActivity containerActivity) {
        container = containerActivity;

        if (!started) {
            started = true;
            // The option counts as on for "true" or "yes" in any case, or "1". "YES" turns it on,
            // while "on" or "2" leaves it off.
            if (isOptionTrue(FuseSDKConstants.FuseRewardedAdOptionKey_ShowPreRoll)) {
                Preroll preroll = prerollFactory.create(zone.rewardedObject,
                        getOption(FuseSDKConstants.FuseRewardedOptionKey_PreRollYesButtonText, "Yes"),
                        getOption(FuseSDKConstants.FuseRewardedOptionKey_PreRollNoButtonText, "No"));
                // If the factory gives no preroll, the ad is shown directly and "preroll_shown" is
                // not recorded.
                if (preroll != null) {
                    outcome.recordEvent("preroll_shown");
                    preroll.display(containerActivity, this);
                    return;
                }
            }
            showAd();
        } else if (adIsUp && !finished) {
            adapter.resumedAfterAdDisplay();
        }
    }

    /**
     * The container went away; if the display had not finished, it was aborted.
     */
    public void onContainerDestroyed() {
        // A destroy that follows finish()'s own container.finish() does nothing here, because
        // finished is already set, so one display yields only one outcome.
        if (!finished) {
            FuseLog.d(TAG, "Container destroyed before the display finished");
            outcome.setAborted();
            finish();
        }
    }

    public void onPrerollClosed(boolean accepted) {
        outcome.recordEvent(accepted ? "preroll_accepted" : "preroll_rejected");
        // A rejected preroll ends the display with no ad shown, so the outcome has no
        // "ad_displayed" event.
        if (accepted) {
            showAd();
        } else {
            finish();
        }
    }

    public void onPostrollClosed() {
        finish();
    }

    private void showAd() {
        // Keeps the ad from being shown after the display ended, or before a container exists.
        if (finished || container == null) {
            return;
        }
        // Set before display() so a resume while the adapter shows its ad reaches
        // resumedAfterAdDisplay.
        adIsUp = true;
        adapter.display(zone, container, this);
    }

    private void finish() {
        if (finished) {
            return;
        }
        // Set first, so any callback that reaches finish() again while the rest runs returns at
        // once.
        finished = true;
        adIsUp = false;

        if (container != null) {
            container.finish();
        }
        // Cleared only when the slot still holds this request, so a newer request registered since
        // is not dropped.
        if (activeAdDisplayRequest == this) {
            activeAdDisplayRequest = null;
        }
        // Called last, after the container is finishing and the static slot is cleared.
        listener.onAdDisplayFinished(zone, outcome);
    }

    private boolean isOptionTrue(@NonNull String key) {
        String value = options.get(key);
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                || value.equals("1"));
    }

    @NonNull
    private String getOption(@NonNull String key, @NonNull String defaultValue) {
        String value = options.get(key);
        return value != null ? value : defaultValue;
    }

    // region AdAdapter.DisplayListener

    @Override
    public void onAdDisplayed(AdAdapter adapter) {
        outcome.recordEvent("ad_displayed");
        // Reports the id and media type of this request's adapter, not of the one passed in.
        listener.onAdDidDisplay(this.adapter.getID(), this.adapter.getMediaType());
    }

    @Override
    public void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError error) {
        FuseLog.d(TAG, "Ad failed to display: " + error);
        outcome.recordEvent("ad_failed_to_display");
        // A failure ends the display at once, with no postroll even when a reward was recorded.
        finish();
    }

    @Override
    public void onAdSkipped(AdAdapter adapter) {
        outcome.recordEvent("ad_skipped");
    }

    @Override
    public void onAdClicked(AdAdapter adapter) {
        outcome.recordEvent("ad_clicked");
    }

    @Override
    public void onAdCompleted(AdAdapter adapter) {
        outcome.recordEvent("ad_completed");
    }

    @Override
    public void onRewardedVideoCompleted(AdAdapter adapter) {
        outcome.recordEvent("reward_earned");
    }

    /**
     * Shows the postroll when a reward was earned and the options ask for it, else finishes.
     */
    @Override
    public void onAdClosed(AdAdapter adapter) {
        outcome.recordEvent("ad_closed");
        // Cleared even after an abort, so no later resume reaches the adapter. The close is still
        // recorded.
        adIsUp = false;
        if (finished) {
            return;
        }

        // The postroll needs three things: a "reward_earned" event recorded before the close, a
        // container, and the ShowPostRoll option on.
        if (outcome.didEarnReward() && container != null
                && isOptionTrue(FuseSDKConstants.FuseRewardedAdOptionKey_ShowPostRoll)) {
            Postroll postroll = postRollFactory.create(zone.rewardedObject,
                    getOption(FuseSDKConstants.FuseRewardedOptionKey_PostRollContinueButtonText, "Continue"));
            // With no postroll from the factory, the display finishes as it would without the
            // option.
            if (postroll != null) {
                postroll.display(container, this);
                return;
            }
        }
        finish();
    }

    @Override
    public void onVastError(AdAdapter adapter, int errorCode) {
        // The error code is kept as the event's context, so getEventContext("vast_error", 0)
        // returns the first code.
        outcome.recordEvent("vast_error", errorCode);
    }

    @Override
    public void onVastReplay(AdAdapter adapter) {
        outcome.recordEvent("vast_replay");
    }

    @Override
    public void onVastSkip(AdAdapter adapter) {
        outcome.recordEvent("vast_skip");
    }

    @Override
    public void onVastProgress(AdAdapter adapter, int percentageCompleted) {
        // Each report is its own occurrence, so progress at 25, 50 and 75 gives a count of 3 with
        // those contexts in order.
        outcome.recordEvent("vast_progress", percentageCompleted);
    }

    @Override
    public void onOfferDisplayed(Offer offer) {
        // The offer is stored before the event is recorded, so the outcome names the offer
        // whenever it holds an "offer_displayed" event.
        outcome.setOffer(offer);
        outcome.recordEvent("offer_displayed");
    }

    @Override
    public void onOfferAccepted() {
        outcome.recordEvent("offer_accepted");
    }

    @Override
    public void onOfferRejected() {
        outcome.recordEvent("offer_rejected");
    }

    /**
     * Goes to the game when the options say it handles ad URLs, else the container opens it.
     */
    @Override
    public void onOpenMRaidUrl(@NonNull String url) {
        // If the game does not handle ad URLs and no container has resumed, the URL is not opened.
        if (isOptionTrue(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls)) {
            listener.reportUrlToOpen(url);
        } else if (container != null) {
            container.openUrl(url);
        }
    }

    /**
     * A GET on a background thread; the answer is ignored.
     */
    @Override
    public void sendRequestToBeacon(@NonNull final String beaconUrl) {
        // Runs on its own thread named "FuseBeacon", so the adapter callback does not wait on the
        // network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(beaconUrl).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(BEACON_TIMEOUT_MS);
                    connection.setReadTimeout(BEACON_TIMEOUT_MS);
                    // Reading the response code sends the request and waits for the status line.
                    // The body is never read.
                    connection.getResponseCode();
                } catch (IOException | RuntimeException e) {
                    // A failed beacon is only logged and changes nothing in the outcome.
                    FuseLog.w(TAG, "Beacon request failed: " + beaconUrl, e);
                } finally {
                    if (connection != null) {
                        // The connection is disconnected whether the request succeeded or failed.
                        connection.disconnect();
                    }
                }
            }
        }, "FuseBeacon").start();
    }

    // endregion
}
