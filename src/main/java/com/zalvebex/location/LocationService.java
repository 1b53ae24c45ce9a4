package com.zalvebex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

/**
 * Reads the device's last known location without asking for updates.
 */
public class LocationService {

    /**
     * The newest last-known location among the device's providers, or null when there is none or
     * the app lacks the location permission.
     */
    @Nullable
    public Location getRawLastKnownLocation(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        // Without a LocationManager there are no providers to read, so the result is null.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        // false asks for all providers, disabled ones included, since a disabled provider can
        // still hold an older fix.
        for (String provider : locationManager.getProviders(false)) {
            // A provider that throws is skipped, and the remaining providers are still read.
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix is chosen by getTime. On a tie, the provider earlier in the list
                // is kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // No permission for this provider.
            }
        }
        return newest;
    }
}
