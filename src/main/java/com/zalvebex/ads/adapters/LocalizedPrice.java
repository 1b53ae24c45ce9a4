package com.zalvebex.ads.adapters;

import com.zalvebex.util.InAppBillingConnection;

/**
 * A network that shows store prices; the adapter factory hands it the billing connection.
 */
public interface LocalizedPrice {
    void injectIAPBillingConnection(InAppBillingConnection inAppBillingConnection);
}
