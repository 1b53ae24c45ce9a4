/*
 * Returns the current wall-clock time as epoch milliseconds.
 */
package com.zalvebex.util;

import java.util.Date;

public class TimestampProvider
{
    public long get()
    {
        return new Date().getTime();
    }
}
