/*
 * Maps a player's gender to a fixed integer code and back, and renders a gender as a small JSON
 * string.
 */
package com.zalvebex.player;

import java.util.Locale;

/**
 * Gender enum. Used by Player data type
 */
public enum Gender {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
    UNDECIDED(3),
    WITHHELD(4);        // Gender withheld

    private int value;
    private static final Gender[] values = values();

    Gender(int genderCode){
        value = genderCode;
    }

    public int value() {
        return value;
    }

    /**
     * Scans the cached values in order; a code with no match, such as 7, yields UNKNOWN rather
     * than null.
     */
    public static Gender fromValue(int value) {
        for(int i=0;i<values.length;i++) {
            if(values[i].value == value) {
                return values[i];
            }
        }
        return UNKNOWN;
    }

    public String toJSONString() {
        return String.format(Locale.US,"{ \"Gender\" : { \"%s\" : %d} }", super.toString(), value);
    }
}
