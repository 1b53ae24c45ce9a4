/*
 * Stores key-value pairs in a private SharedPreferences file and defines the key names used
 * elsewhere. Every value is kept as a string: the int, long and boolean setters convert with
 * String.valueOf or to "true"/"false", and getInt and getLong parse back, falling back to the
 * given default.
 */
package com.zalvebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PersistentStorage
{
    public static final String GCM_TOKEN = "GCM_Token";
    public static final String GCM_OPEN_INTENT = "GCM_Open_Intent";
    public static final String GCM_ICON_ID = "GCM_Icon_Id";
    public static final String GCM_DRAWER_ICON_ID = "GCM_Drawer_Icon_Id";
    public static final String GCM_SENDER_ID = "GCM_Sender_Id";
    public static final String GCM_RECORD_PENDING = "GCM_Record_Pending";
    public static final String GCM_APP_VERSION = "GCM_App_Version";
    public static final String GCM_TOKEN_ON_SERVER = "GCM_Token_On_Server";
    public static final String GCM_TOKEN_ON_SERVER_EXPIRATION = "GCM_Token_On_Server_Expiration";
    public static final String GCM_TOKEN_ON_SERVER_LIFESPAN = "GCM_Token_On_Server_Lifespan";
    public static final String GCM_BACKOFF_MS = "GCM_Backoff";
    /**
     * Preferences file name; MODE_PRIVATE limits it to this app.
     */
    private static String PREFS_FILE= "FuseSDK";

    public static final String DEVICE_IDENTIFIER = "deviceID";
    public static final String PLAY_NUMBER = "playNumber";
    public static final String USER_TRACKING = "trackingEnabled";
    public static final String OPT_OUT = "optInStatus";

    private final SharedPreferences sharedPrefs;

    public PersistentStorage(@NonNull Context context)
    {
        sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public String getValue(String key)
    {
        // Null when the key is absent, which getInt and getLong rely on.
        return sharedPrefs.getString(key, null);
    }

    public void setValue(String key, String value)
    {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // returning no result to the caller.
        editor.putString(key, value).apply();
    }

    public void setValue(String key, int value)
    {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, long value)
    {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, boolean value)
    {
        setValue(key, value ? "true" : "false");
    }

    /**
     * Example: a stored "42" gives 42; a stored "3000000000" overflows int, so parseInt throws and
     * the default is returned, as for any non-numeric text.
     */
    public int getInt(String key, int defaultValue)
    {
        String val = getValue(key);
        if (val == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue)
    {
        String val = getValue(key);
        if (val == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(val);
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }
}
