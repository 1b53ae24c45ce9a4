/*
 * Pairs an adapter load error with an int duration; both fields are final and set once.
 */
package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;

public class TimestampedProviderStatus {
    public final int duration;
    public final AdapterLoadError error;

    public TimestampedProviderStatus(int duration, @NonNull AdapterLoadError error) {
        this.duration = duration;
        this.error = error;
    }
}
