/*
 * Reports whether the screen is wider than tall, reading display metrics from the application
 * context's resources on every call rather than caching them.
 */
package com.zalvebex.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class OrientationProvider
{

    /**
     * Orientation constant indicating that the device is in a landscape mode.
     */
    public static final int LANDSCAPE = 0;

    /**
     * Orientation constant indicating that the device is in a portrait mode.
     */
    public static final int PORTRAIT = 1;

    private final Context context;

    public OrientationProvider(Context context)
    {
        this.context = context.getApplicationContext();
    }

    @NonNull
    private DisplayMetrics getDisplayMetrics()
    {
        return context.getApplicationContext().getResources().getDisplayMetrics();
    }

    /**
     * Only strictly wider counts as landscape; a square screen, e.g. 1080 by 1080, is portrait, so
     * isLandscape and isPortrait never agree.
     */
    public boolean isLandscape()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    public boolean isPortrait()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.heightPixels >= metrics.widthPixels;
    }

    /**
     * Same rule as isPortrait, mapped onto the PORTRAIT and LANDSCAPE constants.
     */
    public int getOrientation()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.heightPixels >= metrics.widthPixels ? PORTRAIT: LANDSCAPE;
    }

}
