/*
 * Checks for null or empty strings, and joins int arrays or string lists with a separator that
 * goes only between items.
 */
package com.zalvebex.util;

import java.util.List;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Joins the values with the separator, e.g. {3, 5} and "," give "3,5"; no values give "".
     */
    public static String join(int[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }

    /**
     * Joins strings the same way, e.g. ["1", "2"] with "," gives "1,2"; FuseGCMRegistrar uses it
     * to build one entity from its sender ids.
     */
    public static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) builder.append(separator);
            builder.append(values.get(i));
        }
        return builder.toString();
    }
}
