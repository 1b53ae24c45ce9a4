package com.zalvebex.log;

import android.util.Log;

/**
 * The SDK's log. v, d, i, w and e are the SDK's internal log and are written only once internal
 * logging is on (DebugSettings turns it on); public_w and public_e are for the game's developer
 * and are always written.
 */
public class FuseLog {

    /**
     * Off by default. Only enableInternalLogging changes this field, so once on it stays on for
     * the life of the process.
     */
    private static boolean sInternalLogging = false;

    public static void enableInternalLogging() {
        sInternalLogging = true;
    }

    public static void v(String tag, String message) {
        if (sInternalLogging) Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (sInternalLogging) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (sInternalLogging) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (sInternalLogging) Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        if (sInternalLogging) Log.w(tag, message, t);
    }

    public static void e(String tag, String message) {
        if (sInternalLogging) Log.e(tag, message);
    }

    /**
     * The parser components log their failures through this method, so those failures stay silent
     * until internal logging is on.
     */
    public static void e(String tag, String message, Throwable t) {
        if (sInternalLogging) Log.e(tag, message, t);
    }

    /**
     * The public_ methods skip the flag, so they are written even with internal logging off.
     */
    public static void public_w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void public_e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void public_e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
