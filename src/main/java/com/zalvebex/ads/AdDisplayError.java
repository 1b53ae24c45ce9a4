package com.zalvebex.ads;

/**
 * Why an adapter could not display its ad.
 */
public enum AdDisplayError {
    /**
     * AdDisplayRequest only logs the value. Both values finish the display the same way.
     */
    NetworkError,
    UnexpectedError
}
