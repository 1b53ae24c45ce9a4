package com.zalvebex.util;

import com.zalvebex.data.APIVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Typed reads of the string values the server sends. A missing or unreadable number reads as 0
 * (or the given default), a boolean is true only for "1" or "true", and a missing list is empty.
 */
public class HashMapCaster {
    private final HashMap<String, String> mValues;

    public HashMapCaster(HashMap<String, String> values) {
        mValues = values;
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key throws a NullPointerException and bad text a NumberFormatException.
            // Both give the default. For example, " 12 " reads 12, while "x" and "2147483648" read
            // as the default.
            return Integer.parseInt(mValues.get(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        try {
            // Same rules as getInt, with 0 as the only fallback.
            return Long.parseLong(mValues.get(key).trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public boolean getBool(String key) {
        String value = mValues.get(key);
        // Case matters only for "true": "TRUE" is true, but "yes" and "2" are false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /**
     * A comma list of ints, e.g. "3,1,2"; items that are not numbers are left out.
     */
    public int[] getIntArray(String key) {
        String value = mValues.get(key);
        if (StringUtil.isNullOrEmpty(value)) {
            return new int[0];
        }
        ArrayList<Integer> ints = new ArrayList<>();
        // For example, "3,x,,2" gives {3, 2}. Order is kept and bad items are dropped.
        for (String item : value.split(",")) {
            try {
                ints.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        int[] result = new int[ints.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ints.get(i);
        }
        return result;
    }

    public APIVersion getAPIVersion(String key) {
        String value = mValues.get(key);
        // Null for a missing or empty value. A blank value such as " " still goes to APIVersion.
        return StringUtil.isNullOrEmpty(value) ? null : new APIVersion(value);
    }

    public ArrayList<APIVersion> getAPIVersions(String key) {
        ArrayList<APIVersion> versions = new ArrayList<>();
        String value = mValues.get(key);
        if (!StringUtil.isNullOrEmpty(value)) {
            for (String item : value.split(",")) {
                // Blank items are skipped, but kept items are passed untrimmed.
                if (item.trim().length() > 0) {
                    versions.add(new APIVersion(item));
                }
            }
        }
        return versions;
    }
}
