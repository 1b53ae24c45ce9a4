package com.zalvebex.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseSDKConstants;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.TimestampProvider;

import java.util.HashMap;

/**
 * Starts the display of a zone's top available ad: makes its AdDisplayRequest, makes it the
 * active one and starts a ContainerActivity, which drives it. With no ad available the display
 * finishes at once with an outcome that shows no ad.
 */
public class AdDisplayHandler {
    private static final String TAG = "AdDisplayHandler";

    @NonNull private final Activity mActivity;
    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdDisplayRequest.Factory mRequestFactory;
    @NonNull private final TimestampProvider mTimestampProvider;
    /**
     * Must be set before displayAd, because both of its paths call it.
     */
    private Listener mListener;

    public AdDisplayHandler(@NonNull Activity activity,
                            @NonNull AdAdapterCollection adAdapterCollection,
                            @NonNull AdDisplayRequest.Factory requestFactory,
                            @NonNull TimestampProvider timestampProvider) {
        mActivity = activity;
        mAdAdapterCollection = adAdapterCollection;
        mRequestFactory = requestFactory;
        mTimestampProvider = timestampProvider;
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    /**
     * The options are FuseSDKConstants' display keys; the container's background colour comes from
     * FuseSDKOption_ContainerBackgroundColor (e.g. "#FF0000"), left out when absent or unreadable.
     */
    public void displayAd(@NonNull AdZone zone, @Nullable HashMap<String, String> options) {
        // With no adapter no container starts. The outcome's null adapter makes didShowAd false
        // and getAdapterId null.
        AdAdapter adapter = mAdAdapterCollection.getTopAvailableAdapterForZone(zone);
        if (adapter == null) {
            FuseLog.d(TAG, "No ad available for zone " + zone.name);
            mListener.onAdDisplayFinished(zone, new AdDisplayOutcome(null, mTimestampProvider));
            return;
        }

        // Set before startActivity, because the container takes this request when it resumes. Any
        // request still set is replaced.
        AdDisplayRequest.activeAdDisplayRequest =
                mRequestFactory.create(zone, adapter, options, mListener, mTimestampProvider);

        Intent intent = new Intent(mActivity, ContainerActivity.class);
        String color = options != null
                ? options.get(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor)
                : null;
        // A null or empty colour adds no extra.
        if (!StringUtil.isNullOrEmpty(color)) {
            try {
                // parseColor gives ARGB, for example "#FF0000" becomes 0xFFFF0000. It throws
                // IllegalArgumentException on input it cannot read.
                intent.putExtra(ContainerActivity.BACKGROUND_COLOR, Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                FuseLog.w(TAG, "Unreadable container background colour: " + color);
            }
        }
        // Returns before anything is shown. The display goes on from the container's first resume.
        mActivity.startActivity(intent);
    }

    /**
     * AdManager implements it.
     */
    public interface Listener {
        void onAdDisplayFinished(@NonNull AdZone zone, @NonNull AdDisplayOutcome outcome);

        void reportUrlToOpen(@NonNull String url);

        void onAdDidDisplay(int adapterId, int mediaType);
    }
}
