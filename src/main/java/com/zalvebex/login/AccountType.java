/*
 * Gives each account kind a fixed int code from 0 to 8. fromValue maps a code back to its
 * constant, and an unknown code such as 42 gives NONE. toJSONString renders FUSE_USER as {
 * "AccountType" : { "FUSE_USER" : 5} }.
 */
package com.zalvebex.login;

import java.util.Locale;

public enum AccountType {
    NONE(0),
    FUSE_GAMECENTER(1),
    FUSE_FACEBOOK(2),
    FUSE_TWITTER(3),
    FUSE_OPENFEINT(4),
    FUSE_USER(5),
    FUSE_EMAIL(6),
    FUSE_DEVICE_ID(7),
    FUSE_GOOGLE_PLAY(8);

    private int value;

    AccountType(final int code)
    {
        this.value = code;
    }

    public int value() {
        return value;
    }

    /**
     * values() returns a fresh array on each call, so the array is cached once for the lookups.
     */
    private static final AccountType[] values=values();
    public static AccountType fromValue(final int value) {
        for(int i=0;i<values.length;i++) {
            if(values[i].value == value) {
                return values[i];
            }
        }
        return NONE; //Failure state
    }

    public String toJSONString() {
        return String.format(Locale.US,"{ \"AccountType\" : { \"%s\" : %d} }",super.toString(),value);
    }



}
