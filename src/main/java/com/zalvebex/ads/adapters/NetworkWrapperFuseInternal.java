package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.MRaidInterstitialFactory;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.log.FuseLog;
import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.mraid.MRAIDInterstitialListener;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's own network: shows the ad markup of its parameters ("script") in an MRAID
 * interstitial. Showing sends the "beacon-*" parameters, accepting is a click that opens
 * "click_url", and hiding closes the ad (completed and rewarded first when "isRewarded" is
 * "true"). Each load builds a new interstitial; a shown ad is gone until the next load.
 */
public class NetworkWrapperFuseInternal extends NetworkWrapper implements MRAIDInterstitialListener {
    private static final String TAG = "NetworkWrapperFuseInternal";
    private static final String DEFAULT_BASE_URL = "http://www.zalvebex.com";
    private static final String BEACON_PREFIX = "beacon-";

    /** The interstitial of the latest load, until it is shown. */
    @Nullable private MRAIDInterstitial interstitial;
    /**
     * A copy of the parameters of the latest load. A new load replaces it, even while an ad is on
     * screen.
     */
    @Nullable private HashMap<String, String> parameters;
    /**
     * True only from the current interstitial's loaded callback until that interstitial is shown
     * or fails, or a new load starts.
     */
    private boolean isLoaded;
    /** The parameters of the ad being shown; the show, accept and hide callbacks read them. */
    @Nullable private HashMap<String, String> shownParameters;

    @NonNull
    @Override
    public String getName() {
        return "FuseInternal";
    }

    /**
     * True when the parameters hold the ad markup ("script", non-empty).
     */
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        return !StringUtil.isNullOrEmpty(parameters.get("script"));
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters) {
        if (!verifyParameters(parameters)) {
            listener.onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
            return;
        }
        loadMarkup(activity, parameters, parameters.get("script"));
    }

    /**
     * Builds the interstitial for the markup, replacing any earlier one that was not shown;
     * onAdLoaded follows when the interstitial reports loaded.
     */
    void loadMarkup(@NonNull Activity activity, @NonNull HashMap<String, String> parameters, @NonNull String markup) {
        // Copied, so later changes to the caller's map do not reach this ad's beacons, click URL
        // or reward flag.
        this.parameters = new HashMap<>(parameters);
        // Cleared so an earlier loaded interstitial does not count as available while the new one
        // loads.
        isLoaded = false;
        String baseUrl = parameters.get("baseUrl");
        // A missing or empty "baseUrl" falls back to the default.
        if (StringUtil.isNullOrEmpty(baseUrl)) {
            baseUrl = DEFAULT_BASE_URL;
        }
        // The load callbacks compare against this field, so once it is replaced, callbacks from
        // the earlier interstitial are ignored.
        interstitial = new MRaidInterstitialFactory().createInterstitial(activity, baseUrl, markup,
                0, null, this, null);
    }

    @Override
    public boolean isAdAvailable() {
        return isLoaded;
    }

    @Override
    public void displayAd() {
        // Held locally because the field is cleared before show is called.
        MRAIDInterstitial toShow = interstitial;
        if (!isLoaded || toShow == null) {
            listener.onAdFailedToDisplay();
            return;
        }
        // An interstitial shows once, so the ad is no longer available from here on.
        isLoaded = false;
        interstitial = null;
        // The shown ad keeps the parameters of its own load. A load started while it is on screen
        // does not change its beacons, click URL or reward.
        shownParameters = parameters;
        toShow.show();
    }

    // region MRAIDInterstitialListener

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        // A load replaced by a later one is not reported.
        if (mraidInterstitial != interstitial) {
            return;
        }
        isLoaded = true;
        listener.onAdLoaded();
    }

    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        // A failure from a replaced interstitial must not clear the current one.
        if (mraidInterstitial != interstitial) {
            return;
        }
        interstitial = null;
        isLoaded = false;
        listener.onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        // onAdDisplayed always comes before the beacons. HashMap order is unspecified, so the
        // beacons go out in no fixed order.
        listener.onAdDisplayed();
        if (shownParameters == null) {
            return;
        }
        for (Map.Entry<String, String> entry : shownParameters.entrySet()) {
            // A key must start with "beacon-" exactly, case included. Entries with a null key or
            // an empty URL are skipped. For example, "beacon-1" sends its URL but "Beacon-1" is
            // ignored.
            if (entry.getKey() != null && entry.getKey().startsWith(BEACON_PREFIX)
                    && !StringUtil.isNullOrEmpty(entry.getValue())) {
                listener.sendRequestToBeacon(entry.getValue());
            }
        }
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        listener.onAdClicked();
        // An accept after hide finds no parameters. The click is still reported, but nothing
        // opens.
        String clickUrl = shownParameters != null ? shownParameters.get("click_url") : null;
        if (StringUtil.isNullOrEmpty(clickUrl)) {
            FuseLog.w(TAG, "Ad accepted but it has no click_url");
            return;
        }
        listener.onOpenMRaidUrl(clickUrl);
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // Only the exact string "true" rewards; "TRUE" or "1" does not. Completed and rewarded are
        // reported before closed.
        if (shownParameters != null && "true".equals(shownParameters.get("isRewarded"))) {
            listener.onAdCompleted();
            listener.onRewardedVideoCompleted();
        }
        // Cleared before onAdClosed, so a second hide reports no further reward.
        shownParameters = null;
        listener.onAdClosed();
    }

    // endregion
}
