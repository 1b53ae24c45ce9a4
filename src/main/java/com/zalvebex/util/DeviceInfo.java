/*
 * Gathers device, display, app and network facts. The constructor takes one snapshot from the
 * given Activity (window size, visible frame, density, a tablet guess, app label, Android ID and
 * Wi-Fi MAC address), and the getters for those return the stored values. Locale, connectivity,
 * user agent and version are queried on every call. The device identifier is derived once and kept
 * in PersistentStorage, so later calls and later instances return the same string.
 */
package com.zalvebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalvebex.ActivityProvider;
import com.zalvebex.log.FuseLog;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo
{
    /**
     * Immutable holder for the window snapshot; the constructor takes height before width, unlike
     * the field order.
     */
    public static class Rect
    {
        public final int    width;
        public final int    height;
        public final int    top;
        public final int    bottom;

        public Rect(int height, int width, int top, int bottom)
        {
            this.width = width;
            this.height = height;
            this.top = top;
            this.bottom = bottom;
        }
    }


    private static final String TAG = "DeviceInfo";

    @NonNull
    private final Context mContext;

    @NonNull
    private final PersistentStorage mPersistentStorage;

    @NonNull
    private final ActivityProvider mActivityProvider;

    public final boolean isTablet;

    @NonNull
    private final Rect mWindowRect;

    private final double mScreenScale;

    @NonNull
    private final String mAppName;

    private final String mAndroidId;

    @Nullable
    private String macAddress;

    /**
     * Needs an Activity whose window exists, since its decor view and window manager are read
     * here; only the application context is kept in a field afterwards.
     */
    public DeviceInfo(@NonNull Activity activity, @NonNull PersistentStorage persistentStorage,
            @NonNull ActivityProvider activityProvider)
    {
        mContext = activity.getApplicationContext();
        mPersistentStorage = persistentStorage;
        mActivityProvider = activityProvider;

        android.graphics.Rect visibleFrame = new android.graphics.Rect();
        Window window = activity.getWindow();
        // The visible display frame leaves out areas covered by system bars; only its top and
        // bottom are kept.
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Pixels divided by dots per inch give each side in inches; the diagonal follows by
        // Pythagoras.
        double y = metrics.heightPixels / metrics.ydpi;
        double x = metrics.widthPixels / metrics.xdpi;
        double screenInches = Math.sqrt(Math.pow(y, 2) + Math.pow(x, 2));
        // Example: 1080 by 1920 pixels at 420 dpi gives sides of about 2.57 and 4.57 inches and a
        // diagonal near 5.25, so not a tablet; 6.5 inches or more counts as one.
        isTablet = (screenInches >= 6.5);
        mWindowRect = new Rect(height, width, visibleFrame.top, visibleFrame.bottom);
        // density is the scale over a 160 dpi baseline, e.g. 2.625 at 420 dpi.
        mScreenScale = metrics.density;

        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        String appName = mContext.getPackageManager().getApplicationLabel(applicationInfo).toString();
        // An empty label falls back to the manifest's label string resource.
        if (StringUtil.isNullOrEmpty(appName))
        {
            int stringId = applicationInfo.labelRes;
            appName = mContext.getString(stringId);
        }
        mAppName = appName;

        // Read once here; getDeviceIdentifier reads the setting again rather than using this copy.
        mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Any exception, including one from a null address at the equals check, leaves macAddress
        // null.
        try
        {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
            // That fixed address is treated as no address, so getMacAddress returns null for it.
            if(macAddress.equals("02:00:00:00:00:00"))
            {
                macAddress = null;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public String getAndroidID()
    {
        return mAndroidId;
    }

    /**
     * Returns the stored identifier when present. Otherwise it derives a name-based UUID from the
     * Android ID, so the same Android ID always yields the same string, or falls back to a random
     * UUID, and stores whichever it chose.
     */
    public String getDeviceIdentifier()
    {
        String id = mPersistentStorage.getValue(PersistentStorage.DEVICE_IDENTIFIER);
        if (id != null)
        {
            FuseLog.v(TAG, "Using cached device identifier: " + id);
            return id;
        }

        String androidIdentifier = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null Android ID or this one specific value is skipped and leads to a random UUID.
        if ((androidIdentifier != null) && (!androidIdentifier.equals("9774d56d682e549c")))
        {
            try
            {
                // nameUUIDFromBytes builds a type 3 UUID from an MD5 hash of the bytes.
                id = UUID.nameUUIDFromBytes(androidIdentifier.getBytes("utf8")).toString();
                FuseLog.i(TAG, "Using UUID from Android ID: " + androidIdentifier + " -> " + id);
            }
            catch (UnsupportedEncodingException ignored)
            {
                // Do nothing. Generated UUID will be used
            }
        }

        // Did not get id from Android ID - generate randomly
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            FuseLog.i(TAG, "Using generated UUID: " + id);
        }

        // The in-memory preferences update at once, so an immediate second call already finds this
        // value.
        mPersistentStorage.setValue(PersistentStorage.DEVICE_IDENTIFIER, id);
        return id;
    }

    public String getGameVersion()
    {
        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
        }
        // Reached only when looking up this app's own package fails; callers get "unknown" instead
        // of an exception.
        return "unknown";
    }

    /** Reads the com.zalvebex.usessl flag from the application's manifest meta-data
     *
     * @return Is SSL/HTTPS enabled for making Fuse requests
     */
    public boolean useSSL()
    {
        PackageManager pm = mContext.getPackageManager();
        boolean sslEnabled = false;
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // A missing meta-data bundle or key yields false.
            sslEnabled = (metaData != null) && metaData.getBoolean("com.zalvebex.usessl", false);
            if(sslEnabled)
            {
                Log.i("FuseSDK", "SSL has been enabled");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            FuseLog.e(TAG, "Could not get package info for expected package name", e);
        }

        return sslEnabled;
    }

    /**
     * Returns Build.USER, the user field recorded for the system build.
     */
    public String getDeviceName()
    {
        return Build.USER;
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceHardwareName()
    {
        return Build.HARDWARE;
    }

    public String getDeviceSDKLevel()
    {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getLocaleLanguage()
    {
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    public String getLocaleCountry()
    {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    public Rect getVisibleWindowSize()
    {
        return mWindowRect;
    }

    /**
     * False when there is no active network, it is not connected, it is not Wi-Fi, or reading
     * network state is not permitted.
     */
    public boolean isConnectedToWifi()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null) && netInfo.isConnected()
                    && (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        catch (SecurityException ex)
        {
            FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
            return false;
        }
    }

    /**
     * Like isConnectedToWifi but accepts any connected network type; it reports only the active
     * network's state, not whether a server is reachable.
     */
    public boolean isConnectedToInternet()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null) && netInfo.isConnected();
        }
        catch (SecurityException ex)
        {
            FuseLog.w(TAG, "Could not determine if connected to internet", ex);
            return false;
        }
    }

    public String getUserAgent()
    {
        // Prefer WebSettings.getDefaultUserAgent(), fall back to a WebView's settings
        String userAgent = null;

        // getDefaultUserAgent exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                userAgent = WebSettings.getDefaultUserAgent(mContext);
            }
            catch (Exception ex)
            {
                FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }

        if (userAgent == null)
        {
            try
            {
                // Fallback builds a throwaway WebView only to read its settings' user agent.
                userAgent = new WebView(mContext).getSettings().getUserAgentString();
            }
            catch (Exception ex)
            {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }

        // Null when both attempts fail.
        return userAgent;
    }

    public String getApplicationBundleName()
    {
        return mContext.getApplicationContext().getPackageName();
    }

    public double getScreenScale()
    {
        return mScreenScale;
    }

    @Nullable
    public String getMacAddress()
    {
        return macAddress;
    }

    @NonNull
    public String getAppName()
    {
        return mAppName;
    }
}
