package com.zalvebex.data;

import java.util.Arrays;

/**
 * A dotted version such as "2.6.4". Parts that are missing count as 0, so "2.6" equals "2.6.0";
 * a part that is not a number also counts as 0.
 */
public class APIVersion implements Comparable<APIVersion> {
    private final String mText;
    private final int[] mParts;

    public APIVersion(String version) {
        // version must not be null, because trim() on null throws NullPointerException.
        mText = version.trim();
        // Examples: "2.6.0" splits to [2,6,0] and keeps [2,6]; "2.x" gives [2,0] and keeps [2];
        // "2..6" gives [2,0,6].
        String[] items = version.trim().split("\\.");
        int length = items.length;
        // Trailing zero parts are dropped so that equals and hashCode agree with compareTo.
        int[] parts = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                parts[i] = Integer.parseInt(items[i].trim());
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
        // An empty or all-zero version keeps no parts at all, so "" equals "0" and "0.0".
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        mParts = Arrays.copyOf(parts, length);
    }

    @Override
    public int compareTo(APIVersion other) {
        int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++) {
            // Missing parts read as 0, so [2,6] against [2,6,4] returns -1.
            int mine = i < mParts.length ? mParts[i] : 0;
            int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof APIVersion && Arrays.equals(mParts, ((APIVersion) o).mParts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mParts);
    }

    @Override
    public String toString() {
        // toString returns the trimmed input, so "2.6" and "2.6.0" are equal but print
        // differently.
        return mText;
    }
}
