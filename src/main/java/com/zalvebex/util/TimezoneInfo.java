package com.zalvebex.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneInfo
{
    public String getTimezoneAbbreviation()
    {
        TimeZone aDefault = TimeZone.getDefault();
        return aDefault.getDisplayName(aDefault.inDaylightTime(new Date()), TimeZone.SHORT, Locale.CANADA);
    }

    public int getTimezoneOffset()
    {
        int offset;
        TimeZone aDefault = TimeZone.getDefault();
        offset = aDefault.getRawOffset() / 1000;
        return offset;
    }
}
