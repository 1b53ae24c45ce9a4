/*
 * Maps zone names to AdZone objects case-insensitively. Lookups fall back to the default zone.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

public class AdZoneCollection {

    private static final String TAG = "AdZoneCollection";
    private static final String DEFAULT = "default";

    @NonNull
    private HashMap<String, AdZone> mAdZones = new HashMap<>();

    /**
     * Builds a fresh map keyed by lowercased name and swaps it in only once it is complete. Zones
     * whose names differ only in case overwrite each other, and the last one wins.
     */
    public void setAdZones(@NonNull AdZone[] zones) {
        HashMap<String, AdZone> adZones = new HashMap<>(zones.length);

        FuseLog.v(TAG, "Got Ad Zones:");
        for (AdZone adZone : zones) {
            FuseLog.v(TAG, adZone.name + ": " + adZone.waterfall.toString() + " Rewarded: " + (adZone.rewardedObject != null));
            adZones.put(adZone.name.toLowerCase(), adZone);
        }

        mAdZones = adZones;
    }

    /**
     * A null or unknown name resolves to the default zone. If that is also absent,
     * IllegalStateException is thrown, so callers never get null.
     */
    @NonNull
    public AdZone get(@Nullable String zoneName) throws IllegalStateException {
        if (zoneName == null) {
            zoneName = DEFAULT;
        }

        AdZone zone = mAdZones.get(zoneName.toLowerCase());
        if (zone == null) {
            zone = mAdZones.get(DEFAULT);
        }
        if (zone == null) {
            throw new IllegalStateException("There is no " + zoneName + " zone and no default to fall back to");
        }
        return zone;
    }

    /**
     * Returns the live internal map, not a copy.
     */
    public HashMap<String, AdZone> getAll()
    {
        return mAdZones;
    }
}
