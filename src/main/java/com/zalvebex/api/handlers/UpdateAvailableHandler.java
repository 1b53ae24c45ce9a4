/*
 * Compares the latest SDK version named in a response with the running version and logs a public
 * error when a newer one exists.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.data.APIVersion;
import com.zalvebex.log.FuseLog;

public class UpdateAvailableHandler implements ResponseHandler {
    private final APIVersion mCurrentVersion;

    public UpdateAvailableHandler(APIVersion currentVersion) {
        mCurrentVersion = currentVersion;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.latestVersion != null) {
            // compareTo above zero means the response's version is greater; equal or older
            // versions return false without logging.
            if (response.latestVersion.compareTo(mCurrentVersion) > 0) {
                FuseLog.public_e("FuseSDK", "A newer version of the SDK is available (" + response.latestVersion.toString() + ")");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
