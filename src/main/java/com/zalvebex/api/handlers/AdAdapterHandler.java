/*
 * Feeds ad adapter settings from a response into the adapter collection and the ad loader: an
 * optional global provider timeout, then adapter configs to create adapters, then parameters to
 * update them. The result is true only if configs or parameters were applied; a timeout alone
 * yields false.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

public class AdAdapterHandler implements ResponseHandler {
    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdLoader mAdLoader;

    public AdAdapterHandler(@NonNull AdAdapterCollection adAdapterCollection, @NonNull AdLoader adLoader) {
        mAdAdapterCollection = adAdapterCollection;
        mAdLoader = adLoader;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean didSomething = false;

        if (response.globalProviderTimeout != null) {
            mAdLoader.setGlobalTimeout(response.globalProviderTimeout);
        }

        // Null and empty arrays are both skipped, leaving existing adapters untouched.
        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            mAdAdapterCollection.createAdAdapters(response.adAdapterConfigs);
            didSomething = true;
        }

        if (response.adAdapterParameters != null && response.adAdapterParameters.length > 0) {
            mAdAdapterCollection.updateAdAdapterParameters(response.adAdapterParameters);
            didSomething = true;
        }

        return didSomething;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
