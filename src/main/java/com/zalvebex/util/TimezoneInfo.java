package com.zalvebex.util;

import java.util.Locale;
import java.util.TimeZone;

public class TimezoneInfo
{
    public String getTimezoneAbbreviation()
    {
        return TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT, Locale.CANADA);
    }

    public int getTimezoneOffset()
    {
        int offset;
        TimeZone aDefault = TimeZone.getDefault();
        offset = aDefault.getRawOffset() / 1000;
        return offset;
    }
}
