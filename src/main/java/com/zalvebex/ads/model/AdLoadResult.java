/*
 * Holds the outcome of one ad load: whether it loaded, how long it took, an optional error code,
 * the set of VAST errors seen and one result per adapter. equals compares every field except
 * duration. toString prints a multi-line summary with one line per adapter result.
 */
package com.zalvebex.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.loading.TimestampedVastError;

import java.util.Arrays;
import java.util.HashSet;

public class AdLoadResult {
    public final boolean adDidLoad;
    public final long duration;
    @Nullable public final FuseCheckAdError error;
    @NonNull public final HashSet<TimestampedVastError> vastErrors;
    @NonNull public final AdapterLoadResult[] providerResults;

    public AdLoadResult(boolean adDidLoad, long duration, @Nullable FuseCheckAdError error,
                        @NonNull HashSet<TimestampedVastError> vastErrors,
                        AdapterLoadResult... adapterLoadResults) {
        this.adDidLoad = adDidLoad;
        this.duration = duration;
        this.error = error;
        this.vastErrors = vastErrors;
        // A null varargs array becomes an empty array, so providerResults is never null when
        // equals or toString reads it.
        providerResults = (adapterLoadResults != null) ? adapterLoadResults : new AdapterLoadResult[0];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdLoadResult)) {
            return false;
        }
        AdLoadResult other = (AdLoadResult)o;
        if (this.adDidLoad != other.adDidLoad) { return false; }
        // The error is compared by reference, which suffices for enum constants. Because duration
        // is not compared, two loads that differ only in timing count as equal.
        if (this.error != other.error) { return false; }
        if (!Arrays.equals(this.providerResults, other.providerResults)) { return false; }
        if (!this.vastErrors.equals(other.vastErrors)) { return false; }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Result: ");
        if (adDidLoad) {
            builder.append("Loaded ");
        } else {
            // A null error is appended as the text "null".
            builder.append("Failed to Load with error: ").append(error).append(" ");
        }
        builder.append("\nVast Errors: " + vastErrors);
        builder.append("\n[\n");
        for (AdapterLoadResult providerResult : providerResults) {
            builder.append(providerResult.toString()).append("\n");
        }
        builder.append("]");


        return builder.toString();
    }
}
