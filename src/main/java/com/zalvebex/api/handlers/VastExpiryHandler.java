/*
 * Prunes the video cache directory under the current activity's cache dir whenever a response sets
 * an expiry in days. Files last modified before the cutoff are deleted through deleteFileIfOld,
 * and the counts and sizes of deleted and kept files are logged. With no activity available
 * nothing is deleted or logged, yet the handler still reports true.
 */
package com.zalvebex.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ActivityProvider;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.log.FuseLog;

import java.io.File;
import java.util.Date;

public class VastExpiryHandler implements ResponseHandler {
    private static final String TAG = "VastExpiryHandler";
    private ActivityProvider activityProvider;
    private Integer maxAgeInDays;

	public VastExpiryHandler(@NonNull ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}

	@Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.vastExpiryDays != null){
            maxAgeInDays = response.vastExpiryDays;

            Activity activity = activityProvider.get();
            if (activity != null) {
                File dir = new File(activity.getCacheDir(), "fuse_vast_cache");
                int filesChecked = 0;
                int filesDeleted = 0;
                long bytesRecovered = 0;
                long bytesStillCached = 0;

                // The long cast keeps the multiplication from overflowing int: 30 days is
                // 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647.
                final long deleteFilesOlderThan = new Date().getTime() - ((long) maxAgeInDays * 24 * 60 * 60 * 1000);

                if (dir.exists() && dir.isDirectory()){
                    for (File file : dir.listFiles()) {
                        filesChecked++;
                        // The length is read before deletion because File.length returns 0 for a
                        // file that no longer exists.
                        long fileLength = file.length();
                        if (deleteFileIfOld(file, deleteFilesOlderThan)) {
                            filesDeleted++;
                            bytesRecovered += fileLength;
                        } else {
                            bytesStillCached += fileLength;
                        }
                    }
                }

                FuseLog.d(TAG, "Found: " + filesChecked + " cached videos, deleted: " + filesDeleted);
                // Sizes use 1000 bytes per KB, so 1,500,000 bytes logs as 1500.0KB.
                FuseLog.d(TAG, "Deleted: " + (bytesRecovered / 1000F) + "KB."
                        + "  Remaining Cache: " + (bytesStillCached / 1000F) + "KB");
            }
            return true;
        }
        return false;
    }

    private boolean deleteFileIfOld(@NonNull File file, long deleteFilesOlderThan) {
        // Only files strictly older than the cutoff go; a failed delete is logged and counted as
        // still cached.
        if (file.lastModified() < deleteFilesOlderThan) {
            //this file is old and needs to be deleted
            if (file.delete()) {
                return true;
            } else {
                FuseLog.w(TAG, "Failed to delete file: " + file.toString());
            }
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
