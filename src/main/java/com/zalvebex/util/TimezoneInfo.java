/*
 * Describes the default time zone by its short display name and raw UTC offset.
 */
package com.zalvebex.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneInfo
{
    public String getTimezoneAbbreviation()
    {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.CANADA);
    }

    public int getTimezoneOffset()
    {
        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset in seconds, ignoring daylight saving: UTC-5 gives -18000.
        return timeZone.getRawOffset() / 1000;
    }
}
