package com.zalvebex;

import java.util.Locale;

/**
 FuseError provides enums for FUSE API errors.
 */
public enum FuseError
{
    /** No error. */
    NONE(0),

    /** The Device is not connected to the Internet. */
    NOT_CONNECTED(1),

    /** FUSE failed to connect to the host. */
    REQUEST_FAILED (2),

    /** FUSE recieved an invalid response. */
    SERVER_ERROR (3),

    /** Received bad data. */
    BAD_DATA (4),

    /** Failed to retrieve session data */
    SESSION_FAILURE (5),

    /** Invalid Request */
    INVALID_REQUEST (6),

    /** Undefined Error */
    UNDEFINED (7),

    /** Request has Matched Blacklist or Block List */
    BLOCKED (8)
    ;

    /**
     Integer representation of the error.
     */
    public int value;

    FuseError( int i ){
        this.value = i;
    }

    /**
     Retrieves the enum error from an integer values.<br>
     <br>
     This functionality is useful if the numerical representation of an error is returned from another source.



     @param i The integer representation of the error.
     @return The enum of the error.
     @see FuseError
     */
    public static FuseError fromValue( int i ) {
        // 7 and every unlisted integer, including negatives, map to UNDEFINED. For an unknown code
        // x, fromValue(x).value is therefore 7, not x.
        switch( i ){
            case 0:
                return NONE;
            case 1:
                return NOT_CONNECTED;
            case 2:
                return REQUEST_FAILED;
            case 3:
                return SERVER_ERROR;
            case 4:
                return BAD_DATA;
            case 5:
                return SESSION_FAILURE;
            case 6:
                return INVALID_REQUEST;
            case 8:
                return BLOCKED;
            default:
                return UNDEFINED;
        }
    }

    /**
     Retrieves the JSON representation of the error.

     @return The error's JSON representation.
     */
    public String toJSONString(){
        // Example: SERVER_ERROR gives { "FuseError" : { "SERVER_ERROR" : 3} }. Locale.US keeps the
        // number in ASCII digits whatever the device locale.
        return String.format(Locale.US, "{ \"FuseError\" : { \"%s\" : %d} }", super.toString(), this.value);
    }
}
