/*
 * Builds AdAdapter instances from configuration by loading the configured wrapper class
 * reflectively. Each adapter gets the shared activity provider and a fresh expiry timer. On
 * success it also receives the device's tablet flag, and wrappers implementing LocalizedPrice
 * first receive the billing connection. Any failure falls back to an adapter wrapping
 * UnknownNetwork, so both paths return a non-null adapter.
 */
package com.zalvebex.ads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.adapters.LocalizedPrice;
import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.ads.adapters.UnknownNetwork;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.InAppBillingConnection;

public class AdAdapterFactory {
    private static final String TAG = AdAdapterFactory.class.getSimpleName();

    private final ActivityProvider mActivityProvider;
    private final InAppBillingConnection mInAppBillingConnection;
    private final DeviceInfo mDeviceInfo;

    public AdAdapterFactory(@NonNull ActivityProvider activityProvider,
                            @NonNull InAppBillingConnection inAppBillingConnection,
                            @NonNull DeviceInfo deviceInfo) {
        mActivityProvider = activityProvider;
        mInAppBillingConnection = inAppBillingConnection;
        mDeviceInfo = deviceInfo;
    }

    @Nullable
    public AdAdapter createAdAdapter(@NonNull AdAdapterConfig config) {
        try {
            // Class.forName and newInstance need the class to exist and to have an accessible
            // no-argument constructor. The cast fails if the instance is not a NetworkWrapper.
            Class klazz = Class.forName(config.className);
            NetworkWrapper wrapper = (NetworkWrapper) klazz.newInstance();
            if (wrapper instanceof LocalizedPrice) {
                ((LocalizedPrice) wrapper).injectIAPBillingConnection(mInAppBillingConnection);
            }
            AdAdapter adapter =
                    new AdAdapter(config, wrapper, mActivityProvider, new AdAdapter.ExpiryTimer());
            adapter.setIsTablet(mDeviceInfo.isTablet);
            FuseLog.d(TAG, "Created adapter " + adapter.getID() + " : " + klazz.getSimpleName());
            return adapter;
        } catch (Throwable e) {
            FuseLog.e(TAG, "Could not create ad adapter: " + config.className);
            return new AdAdapter(config, new UnknownNetwork(), mActivityProvider, new AdAdapter.ExpiryTimer());
        }
    }
}
