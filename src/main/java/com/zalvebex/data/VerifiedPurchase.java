package com.zalvebex.data;

import android.support.annotation.Nullable;

/**
 * A purchase made through the store, as the game hands it to FuseSDK.registerInAppPurchase.
 */
public class VerifiedPurchase {
    /**
     * All fields are final and set once in the constructor. Only developerPayload is marked
     * nullable.
     */
    public final String productId;
    public final String orderId;
    @Nullable public final String developerPayload;
    public final int purchaseState;
    public final long purchaseTime;
    public final String purchaseToken;

    public VerifiedPurchase(String productId, String orderId, @Nullable String developerPayload,
                            int purchaseState, long purchaseTime, String purchaseToken) {
        this.productId = productId;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    /**
     * The server's answer on a registered purchase; verified is 1 when the store confirmed it.
     */
    public static class VerificationResponse {
        /**
         * RegisterIapParser gives 0 when the attribute is missing or not numeric, so such an
         * answer never reads as 1.
         */
        public final int verified;
        @Nullable public final String transactionId;
        @Nullable public final String originalTransactionId;

        public VerificationResponse(int verified, @Nullable String transactionId, @Nullable String originalTransactionId) {
            this.verified = verified;
            this.transactionId = transactionId;
            this.originalTransactionId = originalTransactionId;
        }
    }
}
