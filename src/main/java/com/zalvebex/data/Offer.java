package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.IAPOfferInfo;
import com.zalvebex.VGOfferInfo;

import java.util.Objects;

/**
 * An offer of a zone: an in-app purchase (a store product at a price) or a virtual goods purchase
 * (a price in a game currency), giving an amount of an item.
 */
public class Offer {
    public final int id;
    public final int contentId;
    public final boolean isIAP;
    /** The store product, for an in-app purchase offer. */
    @Nullable public final String productId;
    /** The game currency, for a virtual goods offer. */
    public final int currency;
    public final float price;
    @Nullable public final String itemName;
    public final int itemAmount;

    public Offer(int id, int contentId, boolean isIAP, @Nullable String productId, int currency,
                 float price, @Nullable String itemName, int itemAmount) {
        this.id = id;
        this.contentId = contentId;
        this.isIAP = isIAP;
        this.productId = productId;
        this.currency = currency;
        this.price = price;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
    }

    /**
     * An IAPOfferInfo for an in-app purchase offer, else a VGOfferInfo.
     */
    @NonNull
    public Object getInfo() {
        // productId is passed as held, which may be null when an iap offer had no product_id.
        if (isIAP) {
            return new IAPOfferInfo(productId, price, itemName, itemAmount);
        }
        // The cast truncates toward zero, so a vg price of 9.99 becomes 9.
        return new VGOfferInfo(currency, (int) price, itemName, itemAmount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Offer offer = (Offer) o;
        // Float.compare is used because it treats NaN as equal to NaN and 0.0 as differing from
        // -0.0. This matches the boxed Float that Objects.hash uses in hashCode.
        return id == offer.id && contentId == offer.contentId && isIAP == offer.isIAP
                && currency == offer.currency && Float.compare(price, offer.price) == 0
                && itemAmount == offer.itemAmount && Objects.equals(productId, offer.productId)
                && Objects.equals(itemName, offer.itemName);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so the two must change together.
        return Objects.hash(id, contentId, isIAP, productId, currency, price, itemName, itemAmount);
    }
}
