/*
 * Fetches the Google Play Services advertising ID on a background thread through AsyncTask.
 * doInBackground returns the ID string, or null after logging if the lookup throws anything.
 */
package com.zalvebex.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvebex.log.FuseLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * ASyncTask which will get the PlayServices Advertising ID
 */
public class PlayServicesAdvertisingIdTask extends AsyncTask<Void, Void, String> {
    private final static String TAG = "PlayServicesAdvertisingIdTask";
    private final Context context;
    public PlayServicesAdvertisingIdTask(final Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(final Void... voids) {
        FuseLog.d(TAG, "Getting Advertising ID");
        AdvertisingIdClient.Info info = null;
        try {
            // getAdvertisingIdInfo is a blocking call, which is why it runs in doInBackground
            // rather than on the main thread.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            FuseLog.e(TAG, "Could not get ad id (ioexception)", e);
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            FuseLog.e(TAG, "Could not get ad id (not available)", e);
            return null;
        } catch (GooglePlayServicesRepairableException e) {
            FuseLog.e(TAG, "Could not get ad id (repairable)", e);
            return null;
        } catch (Exception e) {
            FuseLog.e(TAG, "Could not get ad id for unknown reason", e);
            return null;
        }
        // info is non-null here, because every catch branch above returns.
        final String adId = info.getId();
        info.isLimitAdTrackingEnabled();
        FuseLog.d(TAG, "Got advertising id: " + adId);
        return adId;
    }
}
