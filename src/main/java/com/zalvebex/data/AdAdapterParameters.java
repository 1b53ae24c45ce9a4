/*
 * Bundles the parameters for one adapter: an id parsed from the "t" key of a value map, the value
 * map itself, and beacon and end-card maps. Null beacon or end-card maps are replaced by empty
 * ones, so equals can compare all three maps by content with no null checks.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.util.HashMapCaster;

import java.util.HashMap;

public class AdAdapterParameters {
    public final int id;
    @NonNull
    public final HashMap<String, String> values;
    @NonNull
    public final HashMap<String, String> beacons;
    @NonNull
    public final HashMap<String, String> endCard;

    public AdAdapterParameters(final int id, @NonNull final HashMap<String, String> values,
                               @Nullable final HashMap<String, String> beacons,
                               @Nullable final HashMap<String, String> endCard) {
        this.id = id;
        // Stored by reference. Unlike beacons and endCard, it is not replaced when null.
        this.values = values;
        this.beacons = beacons != null ? beacons : new HashMap<String, String>();
        this.endCard = endCard != null ? endCard : new HashMap<String, String>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdAdapterParameters that = (AdAdapterParameters) o;

        if (id != that.id) {
            return false;
        }
        if (!values.equals(that.values)) {
            return false;
        }
        if (!beacons.equals(that.beacons)) {
            return false;
        }
        return endCard.equals(that.endCard);

    }

    @Override
    public int hashCode() {
        // Hashes the id and the contents of all three maps, matching the fields equals compares.
        int result = id;
        result = 31 * result + (values != null ? values.hashCode() : 0);
        result = 31 * result + (beacons != null ? beacons.hashCode() : 0);
        result = 31 * result + (endCard != null ? endCard.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdAdapterParameters{" + "id=" + id + ", values=" + values + ", beacons=" + beacons + ", endCard=" + endCard + '}';
    }

    /**
     * The id is parsed from "t", but the whole original map, still holding "t", is stored as
     * values.
     */
    public static AdAdapterParameters createFromValues(final HashMap<String, String> values,
                                                       final HashMap<String, String> beacons,
                                                       final HashMap<String, String> endcard) {
        HashMapCaster map = new HashMapCaster(values);
        return new AdAdapterParameters(map.getInt("t"), values, beacons, endcard);
    }
}
