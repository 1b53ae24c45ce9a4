/*
 * Holds an adapter id, a VAST error code and a timestamp. equals, hashCode and toString all cover
 * all three fields, so equal triples collapse into one entry in the HashSet that AdLoadResult
 * keeps.
 */
package com.zalvebex.ads.loading;

public class TimestampedVastError {
    /**
     * These fields are mutable but feed hashCode, so changing one while the object sits in a
     * HashSet leaves it filed under its old hash.
     */
    public int adapterId;
    public int vastError;
    public long timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TimestampedVastError other = (TimestampedVastError) o;

        if (adapterId != other.adapterId)
            return false;
        if (vastError != other.vastError)
            return false;
        return timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        int result = adapterId;
        result = 31 * result + vastError;
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, the same
        // mixing Long.hashCode uses.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    public TimestampedVastError(int adapterId, int vastError, long timestamp) {
        this.adapterId = adapterId;
        this.vastError = vastError;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TimestampedVastError{");
        sb.append("adapterId=").append(adapterId);
        sb.append(", vastError=").append(vastError);
        sb.append(", timestamp=").append(timestamp);
        sb.append('}');
        return sb.toString();
    }
}
