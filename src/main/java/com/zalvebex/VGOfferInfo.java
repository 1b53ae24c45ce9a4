package com.zalvebex;

/**
 * A virtual goods purchase offered in a zone: the price in a game currency and what it gives.
 */
public class VGOfferInfo {
    /**
     * A currency number, not an amount.
     */
    public final int purchaseCurrency;
    public final int purchasePrice;
    public final String itemName;
    public final int itemAmount;

    public VGOfferInfo(int purchaseCurrency, int purchasePrice, String itemName, int itemAmount) {
        this.purchaseCurrency = purchaseCurrency;
        this.purchasePrice = purchasePrice;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
    }

    @Override
    public String toString() {
        // For example "VGOfferInfo{50 of currency 2: 1 x Sword}".
        return "VGOfferInfo{" + purchasePrice + " of currency " + purchaseCurrency + ": " + itemAmount + " x " + itemName + "}";
    }
}
