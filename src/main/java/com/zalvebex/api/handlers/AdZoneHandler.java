/*
 * Replaces the ad zone collection's zones with those from a response when the response carries at
 * least one zone.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

public class AdZoneHandler implements ResponseHandler {

    private final AdZoneCollection mAdZoneCollection;

    public AdZoneHandler(AdZoneCollection adZoneCollection){
        mAdZoneCollection = adZoneCollection;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // A null or zero-length zone array returns false and leaves the current zones in place.
        if (response.adZones!=null && response.adZones.length > 0){
            mAdZoneCollection.setAdZones(response.adZones);
            return true;
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
