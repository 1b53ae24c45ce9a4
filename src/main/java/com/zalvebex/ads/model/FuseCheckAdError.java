package com.zalvebex.ads.model;

import java.util.Locale;

/**
 * Each ordinal's id equals its position, running from 0 through 5.
 */
public enum FuseCheckAdError {

    CHECKAD_WATERFALL_TIMEOUT(0),
    /**
     * Represents error when the fuse ad placement's waterfall is empty.
     */
    CHECKAD_WATERFALL_EMPTY(1),
    CHECKAD_WATERFALL_DISABLED(2),
    /**
     * Represents error when the fuse ad placement has no fill.
     */
    CHECKAD_NO_FILL(3),
    CHECKAD_NO_FILL_RTN(4),

    CHECKAD_UNDEFINED(5);

    public final int id;

    FuseCheckAdError(int id) {
        this.id = id;
    }

    public String toJSONString() {
        // Locale.US stops the id from being formatted with locale-specific digits. The name comes
        // from Enum.toString.
        return String.format(Locale.US, "{ \"FuseCheckAdError\" : { \"%s\" : %d} }", super.toString(), id);
    }


}
