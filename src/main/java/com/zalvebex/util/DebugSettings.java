/*
 * Reads an optional marker file from the app's private files directory once, at construction, to
 * turn on internal logging and WebView debugging and to decide whether requests go to staging.
 * shouldUseStaging only reports that fixed decision.
 */
package com.zalvebex.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.zalvebex.log.FuseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugSettings
{
    private static final String TAG = "DebugSettings";

    private final boolean mDirectToStaging;

    public DebugSettings(Context context)
    {
        boolean shouldForceStaging = false;
        try
        {
            // Only the app itself can write its own files, so no other app can turn this on.
            File file = new File(context.getFilesDir(), "awwyiss");
            // Logging and WebView debugging depend only on the file existing; its contents matter
            // only for the staging choice.
            if (file.exists())
            {
                FuseLog.enableInternalLogging();
                FuseLog.e(TAG, "Internal Logging Enabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            // With no file this throws FileNotFoundException, which the empty catch absorbs, so
            // staging stays off.
            FileInputStream fileStream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fileStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            fileStream.close();
            String text = sb.toString();
            // Any text containing "staging" turns it on, e.g. a line "use-staging".
            shouldForceStaging = text.contains("staging");
            if (shouldForceStaging)
            {
                FuseLog.e(TAG, "Directing requests to staging");
            }
        }
        catch (final Exception ignored)
        {
        }
        // Assigned after the try so the final field is set once whether or not reading failed.
        mDirectToStaging = shouldForceStaging;
    }

    public boolean shouldUseStaging()
    {
        return mDirectToStaging;
    }
}
