/*
 * Records one adapter's load attempt: its id, whether it loaded, start time, duration and an
 * optional error. equals requires every field to match, comparing the error by reference. toString
 * gives the single-line summary that AdLoadResult prints per adapter.
 */
package com.zalvebex.ads.model;

import android.support.annotation.Nullable;

public class AdapterLoadResult {
    public final int id;
    public final boolean didLoad;
    public final int startTime;
    public final int duration;
    @Nullable
    public final AdapterLoadError error;

    public AdapterLoadResult(int id, boolean didLoad, int startTime, int duration, @Nullable AdapterLoadError error) {
        this.id = id;
        this.didLoad = didLoad;
        this.startTime = startTime;
        this.duration = duration;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdapterLoadResult)) {
            return false;
        }
        AdapterLoadResult other = (AdapterLoadResult)o;
        return (this.id == other.id
                && this.startTime == other.startTime
                && this.didLoad == other.didLoad
                && this.duration == other.duration
                && this.error == other.error);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Provider id: ").append(id);
        if (didLoad) {
            builder.append(" Loaded");
        } else {
            builder.append(" Did Not Load");
        }
        builder.append(" Start time: ").append(startTime);
        builder.append(" Duration: ").append(duration);
        // A missing error prints as "null" in the summary.
        builder.append(" Error: ").append(error);
        return builder.toString();
    }
}
