/*
 * Wraps one network wrapper so the ad system can load, display and expire its ads through a single
 * interface. The constructor makes the adapter the wrapper's listener, initialises the wrapper and
 * builds a parameter map from the config's network params plus is_tablet. updateParameters swaps
 * in server values, beacons and an end-card script, and restarts an ExpiryTimer from ttl_s; when
 * that timer fires on its background thread, the adapter is marked expired and its ExpiryListener
 * is told. load and display refuse expired content and, for the internal wrapper only, consumed
 * content. Wrapper callbacks are relayed to the LoadListener from the latest load or the
 * DisplayListener from the latest accepted display.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.ads.adapters.NetworkWrapperFuseInternal;
import com.zalvebex.ads.adapters.OfferBasedNetworkWrapper;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that adapts 3rd party ad network to FuseSDK system of ad display.
 *
 * Serves as a wrapper for various network wrappers for each SDK, and transforms network-specific callbacks to those needed by the Fuse SDKs
 * Uses Network wrappers provided by {@link NetworkWrapper}
 *
 */
public class AdAdapter implements NetworkWrapper.Listener {

    /**
     * Log tag built from the wrapper's name at construction.
     */
    private final String tag;

    private final AdAdapterConfig config;
    private final NetworkWrapper network;
    /**
     * True only for a NetworkWrapperFuseInternal wrapper; consumption tracking and the parameter
     * check in fuseAdNeedsNewParameters apply only then.
     */
    private final boolean trackFuseAdLoading;
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    private final ActivityProvider activityProvider;
    private final int id, mediaType;

    private boolean mIsTablet = false;
    /**
     * Set by display and cleared by updateParameters; isConsumed ignores it unless
     * trackFuseAdLoading is true.
     */
    private boolean fuseAdConsumed = false;

    private DisplayListener displayListener;
    private LoadListener loadListener;

    /**
     * Volatile because ExpiryTimer sets it from its java.util.Timer thread while other methods
     * read it on their caller's thread.
     */
    private volatile boolean isExpired;
    @Nullable private ExpiryListener expiryListener;
    private Activity activity;
    public ExpiryTimer expiryTimer;
    /**
     * The map handed to the wrapper on load; rebuilt by updateParameters and patched by
     * setIsTablet.
     */
    private HashMap<String, String> parameters;

    public AdAdapter(@NonNull AdAdapterConfig config, @NonNull NetworkWrapper wrapper,
                     @NonNull ActivityProvider activityProvider, @NonNull ExpiryTimer expiryTimer) {
        this.activityProvider = activityProvider;
        this.id = config.id;
        this.config = config;
        // getBaseParameters reads this.config, so config must be assigned first; mIsTablet is
        // still false here, so is_tablet starts as "false".
        this.parameters = getBaseParameters();

        this.network = wrapper;
        // The adapter becomes the wrapper's listener before init, so a callback raised during init
        // already has a receiver.
        wrapper.setListener(this);
        wrapper.init();
        tag = "AdAdapter-" + wrapper.getName();
        trackFuseAdLoading = wrapper instanceof NetworkWrapperFuseInternal;

        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.expiryTimer = expiryTimer;
        // Links the timer back to this adapter so a fired task calls onContentExpired here.
        this.expiryTimer.setOwner(this);
        this.isExpired = false;
    }

    AdAdapter() {
        this.id = 1;
        this.config = null;
        this.network = null;
        this.tag = null;
        this.showAdTimeout = 1;
        this.preloadAdTimeout = 1;
        this.otherLoadingTimeout = 1;
        this.activityProvider = null;
        this.mediaType = 1;
        trackFuseAdLoading = false;
    }

    public boolean isRewarded() {
        return config.isRewarded;
    }

    /**
     * Maps a load reason to its configured timeout: Preload and Show have their own values, and
     * every other reason uses otherLoadingTimeout.
     */
    public int getTimeoutForLoadReason(LoadReason reason) {
        switch (reason) {
            case Preload:
                return preloadAdTimeout;
            case Show:
                return showAdTimeout;
            default:
                return otherLoadingTimeout;
        }
    }

    public void resumedAfterAdDisplay() {
        network.resumedAfterAdDisplay();
    }

    public void load(@NonNull LoadListener loadingListener, @NonNull AdZone zone) {

        // Stored first because every early failure below is reported through onAdFailedToLoad,
        // which reads this field; otherwise the failure would reach the previous listener or
        // nobody.
        loadListener = loadingListener;

	    Activity activity = activityProvider.get();
	    // Checks run in this order, so with no activity the result is PROVIDER_NO_ACTIVITY even if
	    // the content has also expired.
	    if (activity == null) {
		    onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_ACTIVITY);
		    return;
	    }
        boolean isOfferBased = network instanceof OfferBasedNetworkWrapper;

        if (isExpired()) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            FuseLog.d(tag, "Tried to load but ad parameters have expired");
            return;
        }
        // Offer-based wrappers may reload the same parameters after display, while other internal
        // wrappers need updateParameters to clear the consumed flag first.
        if (trackFuseAdLoading && fuseAdConsumed && !isOfferBased) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            FuseLog.d(tag, "Tried to load but ad parameters have been consumed");
            return;
        }

        // Offer-based wrappers also receive the zone's IAP and virtual-goods offer objects.
        if (isOfferBased) {
            ((OfferBasedNetworkWrapper)network).loadAd(activity, parameters,zone .IAPOfferObject, zone.virtualGoodsOfferObject);
        } else {
            network.loadAd(activity, parameters);
        }
    }

    public void setIsConsumed(boolean isConsumed){
        fuseAdConsumed = isConsumed;
    }

    /**
     * Always false for non-internal wrappers, whatever setIsConsumed stored.
     */
    public boolean isConsumed() {
        if (!trackFuseAdLoading) return false;
        return fuseAdConsumed;
    }

    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Normally called from the ExpiryTimer task on its timer thread; the flag is set before
     * notifying so the listener already sees isExpired() as true.
     */
    public void onContentExpired() {
        isExpired = true;
        if (expiryListener != null) {
            expiryListener.onContentExpired(this);
        }
    }

    /**
     * The branches are ordered. A network that still reports an ad available needs nothing, even
     * if expired or consumed. Otherwise expiry or consumption calls for new content, and failing
     * that the wrapper judges whether the current parameters are complete. Non-internal wrappers
     * never ask for parameters.
     */
    public boolean fuseAdNeedsNewParameters() {
        if (!trackFuseAdLoading) {
            return false;
        }


        // The cast holds because trackFuseAdLoading, checked above, is true only for this wrapper
        // type.
        final NetworkWrapperFuseInternal internalWrapper = (NetworkWrapperFuseInternal)network;

        if (network.isAdAvailable()) {
            return false;
        } else if (isExpired()) {
            return true;
        } else if (isConsumed()) {
            return true;
        } else {
            // check if our current set of parameters is good to go (all required params present)
            return !internalWrapper.verifyParameters(this.parameters);
        }
    }

    public void display(@NonNull AdZone adZone, @NonNull Activity activity, @NonNull DisplayListener displayListener) {
        if (displayListener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }

        // isAdAvailable also returns false for expired content, so expiry surfaces here as
        // NetworkError; that failure goes to the passed listener without storing it.
        if (!isAdAvailable(adZone)) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(tag, "Display requested for network : " + network.toString() + " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
            return;
        }

        // Stored before displayAd so display callbacks reach this listener; the timer is stopped
        // before showing so the content on screen is not marked expired.
        this.displayListener = displayListener;
        // stop the expiry timer
        expiryTimer.stopTimer();
        network.displayAd();
        // For an internal non-offer wrapper this makes later load calls fail with PROVIDER_NO_FILL
        // until updateParameters clears it.
        fuseAdConsumed = true;
    }

    public void updateParameters(@NonNull AdAdapterParameters params) {
        // New parameters clear expiry at once; the timer below decides when they expire again.
        this.isExpired = false;

        String ttls = params.values.get("ttl_s");
        if (ttls != null) {
            try {
                // config is in seconds as a float, we need milliseconds (an integer)
                long ttlms = (long)(Float.parseFloat(ttls) * 1000);
                // ttl_s is seconds as a float: "1.5" gives 1500 ms and restarts the timer,
                // replacing any pending one. "0", negative values, or anything under a millisecond
                // such as "0.0004" truncate to 0 or less and only stop the timer, so such content
                // does not expire by time.
                if (ttlms > 0L) {
                    expiryTimer.startTimer(ttlms);
                } else {
                    expiryTimer.stopTimer();
                }
            } catch (NumberFormatException e) {
                // An unparsable ttl also leaves the content without a timed expiry.
                FuseLog.e(tag, "Could not parse ttl value: " + ttls);
                expiryTimer.stopTimer();
            }
        } else {
            // Without ttl_s the content has no timed expiry.
            expiryTimer.stopTimer();
        }

        // Rebuilt from the base map so keys from earlier parameters do not linger; later puts win,
        // so server values override config params and is_tablet.
        parameters = getBaseParameters();
        parameters.putAll(params.values);

        for(String beaconKey : params.beacons.keySet()) {
            // Each beacon is stored under its key with a "beacon-" prefix, for example key "start"
            // becomes "beacon-start".
            parameters.put("beacon-" + beaconKey,params.beacons.get(beaconKey));
        }
        // Only the end card's "script" entry is copied, as endcard_script; without one that key is
        // absent.
        String endcardMarkup = params.endCard.get("script");
        if (endcardMarkup != null) {
            parameters.put("endcard_script", endcardMarkup);
        }

        // Fresh parameters make an internal wrapper's ad loadable again.
        fuseAdConsumed = false;
    }

    /**
     * Returns the live map, so changes by the caller alter what the next load sends.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return new StringBuilder("(")
                .append(id)
                .append(") ")
                .append(network.getName())
                .toString();
    }

    /**
     * Expired content is never reported available, whatever the network says; offer-based wrappers
     * are asked about the zone's specific offers.
     */
    public boolean isAdAvailable(@NonNull AdZone adZone) {
        if (network instanceof OfferBasedNetworkWrapper) {
            return !isExpired()
                    && ((OfferBasedNetworkWrapper)network).isAdAvailable(adZone.IAPOfferObject, adZone.virtualGoodsOfferObject);

        } else {
            return !isExpired() && network.isAdAvailable();
        }
    }

    /**
     * Null when asset_id is missing or not a decimal int: "42" gives 42, while "4x" throws inside
     * parseInt and gives null.
     */
    @Nullable
    public Integer getAssetId() {
        try {
            String rawAssetId = parameters.get("asset_id");
            if (rawAssetId == null) {
                return null;
            }
            return Integer.parseInt(rawAssetId);

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same rules as getAssetId, applied to campaign_id.
     */
    @Nullable
    public Integer getCampaignId() {
        try {
            String rawCampaignId = parameters.get("campaign_id");
            if (rawCampaignId == null) {
                return null;
            }
            return Integer.parseInt(rawCampaignId);

        } catch (Exception e) {
            return null;
        }
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public boolean isVideo() {
        return this.config.isVideo;
    }

    @NonNull
    public String getName() {
        return network.getName();
    }

    public void setExpiryListener(@Nullable ExpiryListener expiryListener) {
        this.expiryListener = expiryListener;
    }

    /**
     * Updates both the flag and the current map. getBaseParameters reads the flag, so the value
     * also survives the next updateParameters unless the server sends its own is_tablet.
     */
    public void setIsTablet(boolean is_tablet) {
        this.mIsTablet = is_tablet;
        this.parameters.put("is_tablet", String.valueOf(is_tablet));
    }

    public boolean isTablet() {
        return this.mIsTablet;
    }

    /**
     * Copies the config's network params into a new map on each call, then sets is_tablet,
     * overriding any network param with that name.
     */
    public HashMap<String,String> getBaseParameters() {
        HashMap<String,String> baseParameters = new HashMap<>(this.config.getNetworkParams());
        baseParameters.put("is_tablet", String.valueOf(isTablet()));
        return baseParameters;
    }

    // region listener stuff

    public void onAdLoaded() {
        // Relayed to the listener of the most recent load; dropped if load was never called.
        FuseLog.v(tag, "Ad Loaded");

        if (loadListener != null) {
            loadListener.onAdLoaded(this);
        }
    }

    public void onAdFailedToLoad(AdapterLoadError error) {
        FuseLog.v(tag, "Ad Failed To Load: " + error.name());

        if (loadListener != null) {
            loadListener.onAdFailedToLoad(this, error);
        }
    }

    /**
     * Display callbacks go to the listener from the most recent display call that passed the
     * availability check; before any such call they are dropped.
     */
    public void onAdDisplayed() {
        FuseLog.v(tag, "Ad Displayed");

        if (this.displayListener != null) {
            this.displayListener.onAdDisplayed(this);
        }
    }

    public void onAdFailedToDisplay() {
        FuseLog.v(tag, "Ad Failed To Display");

        if (this.displayListener != null) {
            this.displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    public void onAdSkipped() {
        FuseLog.v(tag, "Ad Skipped");

        if (this.displayListener != null) {
            this.displayListener.onAdSkipped(this);
        }
    }

    public void onAdClicked() {
        FuseLog.v(tag, "Ad Clicked");

        if (this.displayListener != null) {
            this.displayListener.onAdClicked(this);
        }
    }

    public void onAdCompleted() {
        FuseLog.v(tag, "Ad Completed");

        if (this.displayListener != null) {
            this.displayListener.onAdCompleted(this);
        }
    }

    public void onRewardedVideoCompleted() {
        FuseLog.v(tag, "Ad Rewarded Completed");

        if (this.displayListener != null) {
            this.displayListener.onRewardedVideoCompleted(this);
        }
    }

    public void onAdClosed() {
        FuseLog.v(tag, "Ad Closed");

        if (this.displayListener != null) {
            this.displayListener.onAdClosed(this);
        }
    }

    /**
     * The only callback relayed to both the load and the display listener.
     */
    public void onVastError(int errorCode) {
        FuseLog.v(tag, "Vast Error: " + errorCode);

        if (this.displayListener != null) {
            this.displayListener.onVastError(this, errorCode);
        }

        if (this.loadListener != null) {
            this.loadListener.onVastError(this, errorCode);
        }
    }

    public void onVastReplay() {
        FuseLog.v(tag, "Vast Replay");

        if (this.displayListener != null) {
            this.displayListener.onVastReplay(this);
        }
    }

    public void onVastSkip() {
        FuseLog.v(tag, "Vast Skip");

        if (this.displayListener != null) {
            this.displayListener.onVastSkip(this);
        }
    }

    public void onVastProgress(int percentageCompleted) {
        FuseLog.v(tag, "Vast Progress");

        if (this.displayListener != null) {
            this.displayListener.onVastProgress(this, percentageCompleted);
        }
    }

    /**
     * Offer callbacks pass no adapter to the display listener.
     */
    public void onOfferDisplayed(Offer offer) {
        FuseLog.v(tag, "Offer Displayed");

        if (this.displayListener != null) {
            this.displayListener.onOfferDisplayed(offer);
        }
    }

    public void onOfferRejected() {
        FuseLog.v(tag, "Offer Rejected");

        if (this.displayListener != null) {
            this.displayListener.onOfferRejected();
        }
    }

    public void onOfferAccepted() {
        FuseLog.v(tag, "Offer Accepted");

        if (this.displayListener != null) {
            this.displayListener.onOfferAccepted();
        }
    }

    public void onOpenMRaidUrl(String url) {
        FuseLog.v(tag, "Mraid URL open: " + url);

        if (this.displayListener != null) {
            this.displayListener.onOpenMRaidUrl(url);
        }
    }

    public void sendRequestToBeacon(@NonNull String beaconUrl) {
        FuseLog.v(tag, "Sending beacon: " + beaconUrl);

        if (this.displayListener != null) {
            this.displayListener.sendRequestToBeacon(beaconUrl);
        }
    }

    // endregion

    public int getID() {
        return id;
    }

    /**
     * Receives load results, including the failures that load itself raises before calling the
     * wrapper.
     */
    public interface LoadListener {
        void onAdLoaded(@NonNull AdAdapter adapter);
        void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error);
        void onVastError(@NonNull AdAdapter adapter, int errorCode);
    }

    public interface DisplayListener {

        /**
         * Called when ad was displayed
         */
        void onAdDisplayed(AdAdapter adapter);

        /**
         * Called when an ad fails to display
         */
        void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError error);

        /**
         * Called when an ad is skipped
         */
        void onAdSkipped(AdAdapter adapter);

        /**
         * Called when an active ad is clicked
         */
        void onAdClicked(AdAdapter adapter);

        /**
         * Called when an ad has been watched to completion.
         */
        void onAdCompleted(AdAdapter adapter);

        /**
         * Called when a rewarded video has been completed
         */
        void onRewardedVideoCompleted(AdAdapter adapter);

        /**
         * Called when an ad closes
         */
        void onAdClosed(AdAdapter adapter);

        /**
         * Called when a VAST error is encountered
         */
        void onVastError(AdAdapter adapter, int errorCode);

        /**
         * Called when replay is clicked
         */
        void onVastReplay(AdAdapter adapter);

        /**
         * Called when skip is clicked
         */
        void onVastSkip(AdAdapter adapter);

        /**
         * Called when a video ad reports progress
         */
        void onVastProgress(AdAdapter adapter, int percentageCompleted);

        /**
         * Called when an offer is shown
         */
        void onOfferDisplayed(Offer offer);

        /**
         * Called when an Offer is accepted
         */
        void onOfferAccepted();

        /**
         * Called when an Offer is rejected
         */
        void onOfferRejected();

        /**
         * Called when an MRAID ad requests a URL to be opened
         */
        void onOpenMRaidUrl(@NonNull String url);

        /**
         * Called when a beacon request should be sent
         */
        public void sendRequestToBeacon(@NonNull String beaconUrl);

    }

    /**
     * Told when an adapter's content expires; on a timed expiry the call arrives on the timer's
     * thread.
     */
    public interface ExpiryListener {
        void onContentExpired(@NonNull AdAdapter expiredAdAdapter);
    }

    /**
     * Holds at most one java.util.Timer. startTimer replaces any pending deadline and stopTimer
     * cancels it, so only the latest ttl can fire. The task runs on the Timer's own background
     * thread.
     */
    public static class ExpiryTimer {
        @Nullable public AdAdapter owner = null;
        @Nullable private Timer timer;

        public void setOwner(@NonNull AdAdapter owner) {
            this.owner = owner;
        }

        public void startTimer(long expiryMS) {
            // The old deadline is cancelled so an earlier ttl cannot expire content that has since
            // been replaced.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            // A cancelled Timer cannot schedule new tasks, so a fresh Timer is created each time.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // owner is public and may change, so it is read when the task runs rather than
                    // when it is scheduled.
                    if (owner != null) {
                        owner.onContentExpired();
                    }
                }
            }, expiryMS);

            FuseLog.v("ExpiryTimer", owner.getName() + " <- content will expire in " + expiryMS + "ms");
        }

        /**
         * With no timer pending, only the null assignment has any effect.
         */
        public void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = null;
        }
    }
}
