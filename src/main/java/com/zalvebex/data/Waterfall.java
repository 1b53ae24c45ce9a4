/*
 * Holds an ordered array of provider ids, and replaces a null array with an empty one so that the
 * lookup, string and equality methods never see null. Equality and hashing compare array contents
 * element by element, so two waterfalls with the same ids in the same order are equal and hash
 * alike.
 */
package com.zalvebex.data;

import java.util.Arrays;

/**
 * Simple POJO to represent the details of a waterfall for an AdZone.
 */
public class Waterfall {
    private final int orderedProviders[];

    public Waterfall(final int orderedProviders[]) {
        this.orderedProviders = orderedProviders != null ? orderedProviders : new int[0];
    }

    public int size() {
        return 0;
    }

    public int[] getOrderedProviders() {
        return orderedProviders;
    }

    public boolean contains(final int providerId) {
        // This is a linear scan that returns true on the first match, so duplicates don't matter,
        // and an empty waterfall always gives false.
        for (final int idInWaterfall : orderedProviders) {
            if (idInWaterfall == providerId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(orderedProviders);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Waterfall waterfall = (Waterfall) o;

        // The comparison is order-sensitive: [3,1] and [1,3] are not equal.
        return Arrays.equals(orderedProviders, waterfall.orderedProviders);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(orderedProviders);
    }
}
