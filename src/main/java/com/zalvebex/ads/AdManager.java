/*
 * Coordinates ad zones between the loader, the display handler and the adapter collection,
 * registering itself as the listener of all three in the constructor. Callers load or display a
 * zone by name. Names resolve through AdZoneCollection, so a null or unknown name falls back to
 * the default zone. Load and display results come back through the listener callbacks, which
 * notify the app listener and report events to the API. A failed load, or a display close that was
 * not aborted, triggers fetchAdConfigs, which may reload the zone when its request returns. A
 * display can also be queued for fifteen seconds and fires when that zone finishes loading.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.loading.TimestampedVastError;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.TimezoneInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class AdManager implements AdLoader.Listener, AdDisplayHandler.Listener, AdAdapterCollection.Listener {

    private static final String TAG = "AdManager";

    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final API mApi;
    @NonNull
    private final AdLoader mAdLoader;
    @NonNull
    private final AdDisplayHandler mAdDisplayHandler;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;

    /**
     * Sent with reward_earned reports. It stays null until setRewardedVideoUserID is called.
     */
    @Nullable
    String mRewardedAccountId;

    /**
     * Pending auto-display request set by displayZoneIfLoadedWithinTimeout. displayZone clears all
     * three queue fields, so a queued display fires at most once.
     */
    @Nullable
    String mQueuedZone;
    @Nullable
    HashMap<String, String> mQueuedOptions;
    /**
     * Deadline for the queued display. checkAdDisplayQueuedAdsWithZone ignores the queue while
     * this is null or once the current time is no longer before it.
     */
    @Nullable
    Date mQueueUntil;
    /**
     * Passed as autoLoad to fetchAdConfigs after a display closes. It starts true, and
     * disableAutoLoad only ever sets it false.
     */
    private boolean mShouldLoadAfterClose = true;

    public AdManager(@NonNull AdZoneCollection adZoneCollection,
                     @NonNull AdAdapterCollection adAdapterCollection,
                     @NonNull AdLoader adLoader,
                     @NonNull AdDisplayHandler adDisplayHandler,
                     @NonNull DeviceInfo deviceInfo,
                     @NonNull OrientationProvider orientationProvider,
                     @NonNull TimezoneInfo timezoneInfo,
                     @NonNull FuseSDKListener listener,
                     @NonNull API api) {
        mAdZoneCollection = adZoneCollection;
        mAdAdapterCollection = adAdapterCollection;
        // Registers this manager for adapter, load and display callbacks, the three listener
        // interfaces the class implements.
        mAdAdapterCollection.setListener(this);
        mApi = api;
        mAdLoader = adLoader;
        mAdLoader.setListener(this);
        mAdDisplayHandler = adDisplayHandler;
        mAdDisplayHandler.setListener(this);
        mListener = listener;
        mOrientationProvider = orientationProvider;
        mTimezoneInfo = timezoneInfo;
        mDeviceInfo = deviceInfo;
    }

    /**
     * Resolves the name to a zone and hands it to the loader; the result arrives in
     * didFinishLoadingAdZone. A null or unknown name means the default zone, and a missing default
     * throws IllegalStateException.
     */
    public void loadZone(@Nullable String zone, @NonNull LoadReason reason) {
        FuseLog.d(TAG, "Loading zone: " + zone + ", reason: " + reason.name());
        AdZone adZone = mAdZoneCollection.get(zone);
        mAdLoader.loadZone(adZone, reason);
    }

    /**
     * Clears any queued display first, so an explicit display also cancels a pending timed one.
     */
    public void displayZone(@Nullable String zone, @Nullable HashMap<String, String> options) {
        mQueuedZone = null;
        mQueuedOptions = null;
        mQueueUntil = null;

        FuseLog.i(TAG, "Display: " + zone);
        AdZone adZone = mAdZoneCollection.get(zone);
        mAdDisplayHandler.displayAd(adZone, options);
    }

    /**
     * Loads and displays nothing itself. It only records the zone, the options and a deadline,
     * which the next load completion checks.
     */
    public void displayZoneIfLoadedWithinTimeout(@Nullable String zone, @Nullable HashMap<String, String>  options) {

        // A null zone is stored as DEFAULT. AdZoneCollection lowercases it to the default key, so
        // the later lookup still resolves.
        if (zone == null) {
            zone = "DEFAULT";
        }

        mQueuedZone = zone;
        mQueuedOptions = options;

        // Example: a call at 10:00:00.000 sets the deadline to 10:00:15.000, which is now plus 15
        // * 1000 ms.
        final int secondsToWait = 15;
        Date dateToWait = new Date();
        dateToWait.setTime(dateToWait.getTime() + (secondsToWait * 1000));

        mQueueUntil = dateToWait;

        FuseLog.d(TAG, "Queueing zone: "+zone+" if loaded within "+secondsToWait+" seconds, will display " +
                "automatically");
    }

    /**
     * Called after every load completion, whether the load succeeded or not. Zones are compared by
     * reference, so a queued unknown name that falls back to the default zone matches a load of
     * the default zone.
     */
    void checkAdDisplayQueuedAdsWithZone(@NonNull AdZone zone) {
        AdZone queuedZone = mAdZoneCollection.get(mQueuedZone);
        if(queuedZone == zone && mQueueUntil != null && new Date().before(mQueueUntil))
        {
            FuseLog.d(TAG, "Automatically displaying ads for queued zone: " + mQueuedZone);
            displayZone(mQueuedZone, mQueuedOptions);
        }
    }

    /**
     * True when the adapter collection reports any available adapter for the resolved zone. No
     * load is started.
     */
    public boolean isAdAvailable(@Nullable String zone) {
        AdZone adZone = mAdZoneCollection.get(zone);
        AdAdapter adapter = mAdAdapterCollection.getTopAvailableAdapterForZone(adZone);
        return (adapter != null);
    }

    // AdLoader.Listener implementation
    @Override
    public void didFinishLoadingAdZone(@NonNull AdZone adZone, @NonNull AdLoadResult result) {
        // Tells the app whether the zone loaded, then reports each adapter's outcome, any VAST
        // errors and the zone-level result to the API. Finally it checks the display queue.
        FuseLog.d(TAG, "Loading Finished: " + adZone + " | " + result);
        // Report To User
        mListener.adAvailabilityResponse(result.adDidLoad, adZone.name, 0);

        // Report to server
        for (AdapterLoadResult adapterResult : result.providerResults) {

            // Only adapters with a non-negative start time get a load-request report. Load success
            // or failure is reported separately below.
            if (adapterResult.startTime >= 0) {
                mApi.adapterLoadRequested(adapterResult.id, adZone.id, adapterResult.startTime, null);
            }

            if (adapterResult.didLoad) {
                mApi.adapterLoadSuccess(adapterResult.id, adZone.id, adapterResult.duration, null);
            } else if (adapterResult.error != null) {
                // Provider-side errors are reported as load failures with the error id. Invalid
                // parameters or a missing activity are reported as not ready, and any other error
                // value sends nothing.
                switch (adapterResult.error) {
                    case PROVIDER_NO_FILL:
                    case PROVIDER_TIMED_OUT:
                    case PROVIDER_ADAPTER_ERROR:
                    case PROVIDER_UNRECOGNIZED:
                        mApi.adapterLoadFail(adapterResult.id, adZone.id, adapterResult.duration, adapterResult.error.id, null);
                        break;
                    case INVALID_PARAMETERS:
                    case PROVIDER_NO_ACTIVITY:
                        mApi.adapterNotReadyToLoad(adapterResult.id, adZone.id, adapterResult.duration, null);
                        break;
                    default:
                        break;
                }
            }
        }

        for (TimestampedVastError vastError : result.vastErrors) {
            mApi.vastError(vastError.adapterId, vastError.vastError, vastError.timestamp, null);
        }

        if (result.adDidLoad) {
            mApi.checkAdSuccess(adZone.id, result.duration, null);
        } else {
            // Without a zone-level error, the undefined check-ad error id is sent.
            mApi.checkAdFail(adZone.id, result.duration,
                    (result.error != null ? result.error.id
                            : FuseCheckAdError.CHECKAD_UNDEFINED.id), null);
            // After a failed load the configs are refreshed with autoLoad false, so this path
            // never starts another load by itself.
            fetchAdConfigs(adZone, null, false);
        }

        // Runs last, so a queued display is considered only after the load results have been
        // reported.
        checkAdDisplayQueuedAdsWithZone(adZone);
    }

    /**
     * Returns -1 when the outcome has no timestamp for the event, so callers still get a number to
     * add to the start time.
     */
    private static long getEventTimestamp(@NonNull AdDisplayOutcome outcome, @NonNull String eventType) {
        Long timestamp = outcome.getEventTimestamp(eventType);
        return (timestamp != null ? timestamp.longValue() : -1);
    }

    /**
     * Same as above, but for the given zero-based occurrence of a repeated event such as
     * vast_progress.
     */
    private static long getEventTimestamp(@NonNull AdDisplayOutcome outcome, @NonNull String eventType, int occurrence) {
        Long timestamp = outcome.getEventTimestamp(eventType, occurrence);
        return (timestamp != null ? timestamp.longValue() : -1);
    }

    // AdDisplayHandler.Listener implementation
    @Override
    public void onAdDisplayFinished(@NonNull AdZone adZone, @NonNull AdDisplayOutcome outcome) {
        // Sorts the outcome into one of three cases and reports to the API accordingly: closed
        // during a preroll, shown, or not shown. Unless the ad was aborted, it then tells the app
        // the ad will close and refetches configs.
        FuseLog.i(TAG, "Ad Display Finished");

        Integer adapterId = outcome.getAdapterId();
        long startTime = outcome.getStartTime();
        boolean wasNotAborted = !outcome.didAbortAd();

        boolean prerollWasShown = (outcome.getEventCount("preroll_shown") > 0);
        // The preroll counts as closed once it was accepted or rejected at least once.
        boolean prerollWasClosed = (outcome.getEventCount("preroll_accepted") + outcome.getEventCount("preroll_rejected")) > 0;

        // Example: one preroll_shown with zero accepts and zero rejects means the ad closed
        // mid-preroll, and nothing is reported to the API for that display.
        boolean wasClosedDuringPreroll = prerollWasShown && !prerollWasClosed;

        if(wasClosedDuringPreroll){
            FuseLog.i(TAG, "Ad was destroyed during preroll");
        }else if (outcome.didShowAd()) {

            // Returning here also skips adWillClose and the config refetch at the end of the
            // method.
            if (adapterId == null) {
                FuseLog.e(TAG, "Trying to report ad completion event but adapter id is unknown");
                return;
            }

            Offer offer = outcome.getOffer();
            Integer offerId = (offer != null ? offer.id : null);
            Integer assetId = outcome.getAssetId();
            Integer campaignId = outcome.getCampaignId();

            long timestamp;

            // Each API call below gets the event timestamp and also that value added to the
            // outcome's start time. A missing event yields -1, so the sum becomes startTime - 1.
            timestamp = getEventTimestamp(outcome, "ad_displayed");
            mApi.adDisplayed(adapterId, adZone.id, timestamp, offerId, assetId, campaignId, startTime + timestamp, null);

            if (outcome.getEventCount("preroll_accepted") > 0) {
                timestamp = getEventTimestamp(outcome, "preroll_accepted");
                mApi.rewardAccepted(adapterId, adZone.id, timestamp, startTime + timestamp, null);
            }

            if (offer != null && outcome.getEventCount("offer_displayed") > 0) {
                timestamp = getEventTimestamp(outcome, "offer_displayed");
                mApi.offerViewed(adapterId, adZone.id, offer.id, offer.contentId, timestamp, startTime+ timestamp, null);
            }

            // The click timestamp is read before the check, but it is sent only if the outcome
            // reports a click.
            timestamp = getEventTimestamp(outcome, "ad_clicked");
            if (outcome.didClickAd()) {
                mApi.adClicked(adapterId, adZone.id, timestamp, outcome.getAssetId(), outcome.getCampaignId(), startTime + timestamp, null);
            }

            int count;
            int context;

            // Repeated VAST events are reported once per occurrence, each with its own timestamp.
            // Progress and error events also carry their context value.
            count = outcome.getEventCount("vast_progress");
            for (int i = 0; i < count; i++) {
                timestamp = getEventTimestamp(outcome, "vast_progress", i);
                context = outcome.getEventContext("vast_progress", i);
                mApi.vastProgress(adapterId, context, startTime + timestamp, null);
            }

            count = outcome.getEventCount("vast_error");
            for (int i = 0; i < count; i++) {
                timestamp = getEventTimestamp(outcome, "vast_error", i);
                context = outcome.getEventContext("vast_error", i);
                mApi.vastError(adapterId, context, startTime + timestamp, null);
            }

            count = outcome.getEventCount("vast_skip");
            for (int i = 0; i < count; i++) {
                timestamp = getEventTimestamp(outcome, "vast_skip", i);
                mApi.vastSkip(adapterId, startTime + timestamp, null);
            }

            count = outcome.getEventCount("vast_replay");
            for (int i = 0; i < count; i++) {
                timestamp = getEventTimestamp(outcome, "vast_replay", i);
                mApi.vastReplay(adapterId, startTime + timestamp, null);
            }

            if (offer != null && outcome.getEventCount("offer_accepted") > 0) {
                timestamp = getEventTimestamp(outcome, "offer_accepted");
                mApi.offerAccepted(adapterId, adZone.id, offer.id, offer.contentId, timestamp, startTime + timestamp, null);
                
                Object offerInfo = offer.getInfo();
                // Offer acceptance is reported to the API even when the ad was aborted, but the
                // app listener is told only when it was not. Offer info that is not an IAP offer
                // is passed on as a virtual goods offer.
                if(wasNotAborted){
                    if(offerInfo instanceof IAPOfferInfo){
                        mListener.IAPOfferAcceptedWithObject((IAPOfferInfo) offerInfo);
                    } else {
                        mListener.virtualGoodsOfferAcceptedWithObject((VGOfferInfo) offerInfo);
                    }
                }
            }

            if (offer != null && outcome.getEventCount("offer_rejected") > 0) {
                timestamp = getEventTimestamp(outcome, "offer_rejected");
                mApi.offerRejected(adapterId, adZone.id, offer.id, offer.contentId, timestamp, startTime + timestamp, null);
            }

            // A video ad reports either completed or skipped, never both. A non-video ad sends
            // neither.
            if (outcome.wasVideoAd()) {
                if (outcome.didCompleteAd()) {
                    timestamp = getEventTimestamp(outcome, "ad_completed");
                    mApi.adCompleted(adapterId, adZone.id, timestamp, startTime + timestamp, null);
                } else {
                    timestamp = getEventTimestamp(outcome, "ad_skipped");
                    mApi.adSkipped(adapterId, adZone.id, timestamp, startTime + timestamp, null);
                }
            }

            // The reward reaches the app and the API only when the zone has a reward object.
            // mRewardedAccountId may still be null at this point.
            if (outcome.didEarnReward() && wasNotAborted) {
                Reward reward = adZone.rewardedObject;
                if (reward != null) {
                    RewardedInfo info = reward.getInfo();

                    mListener.rewardedAdCompleteWithObject(info);

                    timestamp = getEventTimestamp(outcome, "reward_earned");
                    mApi.rewardEarned(adapterId, adZone.id, timestamp, mRewardedAccountId, info.rewardItemId, info.rewardAmount, startTime + timestamp, null);
                }
            }

            if (outcome.getEventCount("ad_closed") > 0) {
                timestamp = getEventTimestamp(outcome, "ad_closed");
                mApi.adClosed(adapterId, adZone.id, timestamp, startTime + timestamp, null);
            }

        } else {
            // Not shown: the app is told the display failed. With a known adapter, a rejected
            // preroll is reported as a declined reward instead of a display failure.
            mListener.adFailedToDisplay();

            if (adapterId != null) {
                if (outcome.getEventCount("preroll_rejected") > 0) {
                    long timestamp = getEventTimestamp(outcome, "preroll_rejected");
                    mApi.rewardDeclined(adapterId, adZone.id, timestamp, startTime + timestamp, null);
                } else {
                    long timestamp = getEventTimestamp(outcome, "ad_failed_to_display");
                    mApi.adDisplayFailed(adapterId, adZone.id, timestamp, 0, startTime + timestamp, null);
                }
            }
        }

        // Also reached after a mid-preroll close. mShouldLoadAfterClose decides whether the
        // refetch reloads the zone.
        if (wasNotAborted) {
            mListener.adWillClose();

            fetchAdConfigs(adZone, adapterId, mShouldLoadAfterClose);
        }
    }

    /**
     * Asks the API for ad content for this zone. The request lists the adapters needing content,
     * adding the given adapter if it is not already listed, plus orientation, timezone, visible
     * window size and Wi-Fi state. Example: ids [3, 5] with adapterId 7 are sent as "3,5,7", while
     * adapterId 5 leaves "3,5".
     */
    void fetchAdConfigs(@NonNull final AdZone adZone, @Nullable Integer adapterId, final boolean autoLoad) {
        int[] adaptersRequiringContent = mAdAdapterCollection.getAdapterIdsRequiringContent();
        if (adapterId != null) {
            boolean alreadyContainsId = false;
            for (int id : adaptersRequiringContent) {
                if (id == adapterId) {
                    alreadyContainsId = true;
                    break;
                }
            }

            if (!alreadyContainsId) {
                int[] newAdaptersRequiringContent = Arrays.copyOf(adaptersRequiringContent, adaptersRequiringContent.length + 1);
                newAdaptersRequiringContent[newAdaptersRequiringContent.length -1] = adapterId;
                adaptersRequiringContent = newAdaptersRequiringContent;
            }
        }

        DeviceInfo.Rect rect = mDeviceInfo.getVisibleWindowSize();
        mApi.getAds(adZone.name, StringUtil.join(adaptersRequiringContent, ","),
                mOrientationProvider.getOrientation(), mTimezoneInfo.getTimezoneAbbreviation(),
                Integer.toString(mTimezoneInfo.getTimezoneOffset()), rect.height, rect.width,
                rect.top, rect.bottom, mDeviceInfo.isConnectedToWifi(), new Action.ActionListener<AdManager>(this) {
                    @Override
                    public void onActionRequestCompleted(AdManager object, Response response) {
                        // When autoLoad is set, the zone is reloaded by name whether the request
                        // succeeded or failed.
                        if (autoLoad) {
                            object.loadZone(adZone.name, LoadReason.Other);
                        }
                    }

                    @Override
                    public void onActionRequestFailed(AdManager object, @NonNull FuseError error) {
                        if (autoLoad) {
                            object.loadZone(adZone.name, LoadReason.Other);
                        }
                    }
                });
    }

    @Override
    public void reportUrlToOpen(@NonNull String urlToOpen) {
        mListener.handleAdClickWithUrl(urlToOpen);
    }

    @Override
    public void onAdDidDisplay(int adapterId, int mediaType) {
        mListener.adDidShow(adapterId, mediaType);
    }

    /**
     * The lookups below resolve through AdZoneCollection, which never returns null. Unknown ids
     * fall back to the default zone, and a missing default throws.
     */
    public boolean zoneHasReward(@Nullable String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return (zone.rewardedObject != null);
    }

    @Nullable
    public RewardedInfo getRewardedInfo(@Nullable String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        if (zone.rewardedObject != null) {
            return zone.rewardedObject.getInfo();
        } else {
            return null;
        }
    }

    public boolean zoneHasIAPOffer(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return (zone.IAPOfferObject != null);
    }

    public boolean zoneHasVirtualGoodsOffer(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return (zone.virtualGoodsOfferObject != null);
    }

    @Nullable
    public IAPOfferInfo getIAPOfferInfo(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        // The offer info is cast to the type matching the field it came from.
        return (zone.IAPOfferObject != null ? (IAPOfferInfo) zone.IAPOfferObject.getInfo() : null);
    }

    @Nullable
    public VGOfferInfo getVirtualGoodsOfferInfo(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return (zone.virtualGoodsOfferObject != null ? (VGOfferInfo) zone.virtualGoodsOfferObject.getInfo() : null);
    }

    public void setRewardedVideoUserID(String rewardedVideoUserID) {
        mRewardedAccountId = rewardedVideoUserID;
    }

    @Override
    public void onContentExpired(int adapterId) {
        mApi.contentExpired(adapterId, null);
    }

    /**
     * Only sets the flag to false; nothing in this class sets it true again.
     */
    public void disableAutoLoad(){
        mShouldLoadAfterClose = false;
    }
}
