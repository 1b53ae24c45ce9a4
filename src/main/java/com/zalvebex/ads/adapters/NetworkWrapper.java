package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.Offer;

import java.util.HashMap;

/**
 * An ad network as an AdAdapter drives it: load, tell whether an ad is ready, display, and report
 * what happens to its {@link Listener}. Subclasses are made by reflection from the class name the
 * server sends, so each needs a public no-arg constructor.
 */
public abstract class NetworkWrapper {

    /**
     * Set by the AdAdapter before init() and before any other call.
     */
    protected Listener listener;

    /**
     * Subclasses report through this field, so it must be set before init and before any other
     * call.
     */
    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Called once, right after the listener is set. Does nothing unless a network overrides it.
     */
    public void init() {
    }

    @NonNull
    public abstract String getName();

    /**
     * Starts loading an ad; the result is reported with onAdLoaded or onAdFailedToLoad.
     */
    public abstract void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters);

    public abstract boolean isAdAvailable();

    /**
     * Reports onAdDisplayed, then onAdClosed or onAdFailedToDisplay, through the listener.
     */
    public abstract void displayAd();

    /**
     * Called when the ad's container comes back after the ad sent the user elsewhere (an opened
     * URL). Does nothing unless a network overrides it.
     */
    public void resumedAfterAdDisplay() {
    }

    /**
     * What a network reports; the AdAdapter implements it.
     */
    public interface Listener {
        void onAdLoaded();

        void onAdFailedToLoad(AdapterLoadError error);

        void onAdDisplayed();

        void onAdFailedToDisplay();

        void onAdSkipped();

        void onAdClicked();

        void onAdCompleted();

        void onRewardedVideoCompleted();

        void onAdClosed();

        /**
         * Recorded as the context of vast_error in the outcome.
         */
        void onVastError(int errorCode);

        void onVastReplay();

        void onVastSkip();

        /**
         * Recorded as the context of vast_progress, so repeated calls keep every value.
         */
        void onVastProgress(int percentageCompleted);

        void onOfferDisplayed(Offer offer);

        void onOfferRejected();

        void onOfferAccepted();

        /**
         * AdDisplayRequest passes the URL to the game or has the container open it, depending on
         * the options.
         */
        void onOpenMRaidUrl(String url);

        void sendRequestToBeacon(@NonNull String beaconUrl);
    }
}
