package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.IAPOfferInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.Offer;
import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.util.InAppBillingConnection;

import java.util.HashMap;

/**
 * The library's offer network: shows a zone's IAP offer, else its virtual goods offer, as a short
 * text in an MRAID interstitial. Its content is the zone's offer, not the ad parameters.
 */
public class OfferBasedNetworkWrapper extends NetworkWrapperFuseInternal implements LocalizedPrice {

    @Nullable private InAppBillingConnection inAppBillingConnection;
    /** The offer of the latest load. */
    @Nullable private Offer loadedOffer;
    /** The offer being shown; the show callback reports it. */
    @Nullable private Offer shownOffer;

    @NonNull
    @Override
    public String getName() {
        return "OfferBased";
    }

    @Override
    public void injectIAPBillingConnection(InAppBillingConnection inAppBillingConnection) {
        this.inAppBillingConnection = inAppBillingConnection;
    }

    /**
     * Always true: the content is the zone's offer.
     */
    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        // No "script" is required here, unlike in the base class.
        return true;
    }

    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters,
                       @Nullable Offer iapOffer, @Nullable Offer vgOffer) {
        // When the zone has both offers, the IAP offer wins.
        Offer offer = iapOffer != null ? iapOffer : vgOffer;
        if (offer == null) {
            // Cleared so the two-argument isAdAvailable is false after a no-fill, even if an
            // earlier interstitial is still loaded.
            loadedOffer = null;
            listener.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            return;
        }
        loadedOffer = offer;
        loadMarkup(activity, parameters, describe(offer));
    }

    /**
     * True when the loaded offer is one of the zone's two offers.
     */
    public boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer vgOffer) {
        // Offers are compared with equals. If the zone's offers change after the load, the loaded
        // ad no longer counts as available for that zone.
        return isAdAvailable() && loadedOffer != null
                && (loadedOffer.equals(iapOffer) || loadedOffer.equals(vgOffer));
    }

    @Override
    public void displayAd() {
        // Taken before the base display clears the load state. It is set even when the display
        // then fails.
        shownOffer = loadedOffer;
        super.displayAd();
    }

    /**
     * E.g. "100 Gems for 0.99" or "1 Sword for 50 of currency 1".
     */
    @NonNull
    private static String describe(@NonNull Offer offer) {
        Object info = offer.getInfo();
        if (info instanceof IAPOfferInfo) {
            IAPOfferInfo iap = (IAPOfferInfo) info;
            return iap.itemAmount + " " + iap.itemName + " for " + iap.productPrice;
        }
        // Any info that is not an IAPOfferInfo is cast to VGOfferInfo.
        VGOfferInfo vg = (VGOfferInfo) info;
        return vg.itemAmount + " " + vg.itemName + " for " + vg.purchasePrice + " of currency " + vg.purchaseCurrency;
    }

    // region MRAIDInterstitialListener

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        // Replaces the base callback, so no beacons are sent.
        listener.onAdDisplayed();
        listener.onOfferDisplayed(shownOffer);
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        // Accepting reports only an offer acceptance. No click is reported and no URL is opened.
        listener.onOfferAccepted();
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
        listener.onOfferRejected();
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // Unlike the base, hiding never reports completion or reward, and shownOffer is left as it
        // is.
        listener.onAdClosed();
    }

    // endregion
}
