package com.zalvebex.ads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.mraid.MRAIDInterstitialListener;
import com.zalvebex.mraid.MRAIDNativeFeatureListener;

/**
 * Factory to create Mraid interstitial objects.
 */
public class MRaidInterstitialFactory {

    /**
     * Create a new mraid interstitial object.
     * @param context The context
     * @param baseUrl The base url
     * @param data The data
     * @param backgroundColor The bg color
     * @param supportedNativeFeatures The native features
     * @param interstitialListener The listener for interstitial events
     * @param nativeFeatureListener The listener for native feature events
     */
    public MRAIDInterstitial createInterstitial(Context context,
                                          String baseUrl,
                                          String data,
                                          int backgroundColor,
                                          @Nullable String[] supportedNativeFeatures,
                                          MRAIDInterstitialListener interstitialListener,
                                          MRAIDNativeFeatureListener nativeFeatureListener) {
        // A null feature list is replaced by an empty array, so the interstitial never receives
        // null for supported native features.
        return new MRAIDInterstitial(context,
                baseUrl,
                data,
                backgroundColor,
                supportedNativeFeatures != null ? supportedNativeFeatures : new String[]{},
                interstitialListener,
                nativeFeatureListener);
    }
}
