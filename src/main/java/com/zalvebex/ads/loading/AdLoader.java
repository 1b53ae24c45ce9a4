package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;

import java.util.HashSet;

/**
 * Loads a single AdZone.  Delegates loading to an internal
 * AdZoneLoaderTask, but blocks any simultaneous tasks from running.
 * If the loadZone function is called, and there is a loading task
 * running, it will either add it to the load queue, or abort the
 * currently active task, depending on the priority of both the
 * active task and the new reason.
 */
public class AdLoader implements AdZoneLoaderTask.Listener {
    /** The default load time to use **/
    private static final int DEFAULT_ZONE_LOAD_TIME = 10000;

    /** The maximum number of concurrent loads **/
    private static final int MAX_CONCURRENT_LOADS = 3;

    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdZoneLoaderTask.Factory mTaskFactory;
    @Nullable private AdZoneLoaderTask mCurrentTask;
    @Nullable private Listener mListener;
    private final PrioritizedLoadReasonQueue mQueue;
    private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME;

    public AdLoader(@NonNull AdAdapterCollection adAdapterCollection,
                    @NonNull AdZoneLoaderTask.Factory taskFactory,
                    @NonNull PrioritizedLoadReasonQueue queue) {
        mAdAdapterCollection = adAdapterCollection;
        mTaskFactory = taskFactory;
        mQueue = queue;
    }

    /**
     * Start a load for the specified adzone.
     */
    public synchronized void loadZone(@NonNull AdZone adZone, @NonNull LoadReason loadReason) {
        // Only one task runs at a time; a second zone either waits in the queue or preempts the
        // running task.
        if (mCurrentTask != null) {
            // A repeat request for the zone already loading does not restart it; it can only raise
            // the task's priority.
            if (mCurrentTask.getAdZone().equals(adZone)) {
                mCurrentTask.upgradeLoadReason(loadReason);
                return;
            }

            // if the current task has a higher priority, add the new zone to the queue
            if (mCurrentTask.getLoadReason().getPriority() > loadReason.getPriority()) {
                mQueue.add(adZone, loadReason);
                return;
            }

            // The preempted zone is requeued with its current reason so it is loaded again later.
            mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
            mCurrentTask.cancel();
        }

        // A disabled zone finishes at once with a waterfall-disabled error. This also pops and
        // starts the next queued zone, since loaderFinished does that.
        if (!adZone.enabled) {
            loaderFinished(adZone, new AdLoadResult(false,
                    0,
                    FuseCheckAdError.CHECKAD_WATERFALL_DISABLED,
                    new HashSet<TimestampedVastError>()));
            return;
        }

        mCurrentTask = mTaskFactory.newAdZoneLoaderTask(
                adZone,
                mAdAdapterCollection.getAdaptersForZone(adZone),
                MAX_CONCURRENT_LOADS,
                mGlobalTimeout,
                loadReason,
                this);
        mCurrentTask.start();
    }

    /**
     * @return the current AdZoneLoaderTask.
     */
    @Nullable
    public AdZoneLoaderTask getCurrentTask() {
        return mCurrentTask;
    }

    /**
     * Notification that the zone loader task has finished.
     * @param zone The zone that has completed
     * @param result The load result
     */
    @Override
    public void loaderFinished(AdZone zone,  AdLoadResult result) {
        // Cleared before notifying and popping the queue, so the loadZone call below starts a new
        // task rather than seeing this one as running.
        mCurrentTask = null;

        if (mListener != null) {
            mListener.didFinishLoadingAdZone(zone, result);
        }

        // Queued zones are served one at a time, each starting only after the previous task
        // reports completion.
        PrioritizedLoadReasonQueue.QueuedZone nextZone = mQueue.pop();
        if (nextZone != null) {
            loadZone(nextZone.adZone, nextZone.loadReason);
        }
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    public void setGlobalTimeout(int globalTimeout) {
        mGlobalTimeout = globalTimeout;
    }

    /**
     * Allows other classes to listen for AdLoader events.
     */
    public static interface Listener {
        /**
         * Notification that the AdLoader has finished.
         * @param zone The zone that was just loaded
         * @param result The load result
         */
        void didFinishLoadingAdZone(AdZone zone, AdLoadResult result);
    }
}
