package com.zalvebex.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic wrapper around an AdZone load.  This class holds the current
 * state of the load, and internal timer and adapter status.
 */
public class AdZoneLoaderTask implements AdAdapter.LoadListener {
    public static class Factory {
        public AdZoneLoaderTask newAdZoneLoaderTask(AdZone zone,
                                                    AdAdapter[] adapters,
                                                    int maxConcurrentLoads,
                                                    long totalLoadTime,
                                                    LoadReason reason,
                                                    Listener listener) {
            return new AdZoneLoaderTask(zone,
                    adapters,
                    maxConcurrentLoads,
                    totalLoadTime,
                    reason,
                    new TimerController(),
                    listener);
        }
    }

    public static class TimerController {
        private Timer timer;
        private HashMap<AdAdapter, TimerTask> loadTimers;
        private TimerTask timeoutTimer;
        private long startTime;
        private AdZoneLoaderTask owner;
        private Handler handler;

        public TimerController() {
            timer = new Timer("AdLoaderTask Timer");
            loadTimers = new HashMap<>();
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Records the start time that getCurrentDuration measures from, so per-adapter start and
         * end durations are relative to this call.
         */
        public void startTimeoutTimer(long millis) {
            startTime = new Date().getTime();
            timeoutTimer = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        // The timer fires on its own thread; posting to the main looper keeps
                        // timeout handling on the same thread as the other callbacks.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.onLoadingTimeoutReached();
                            }
                        });
                    }
                }
            };
            timer.schedule(timeoutTimer, millis);
        }

        public void startTimerForAdapter(final AdAdapter adapter, long millis) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An adapter timeout is reported through the normal failure path
                                // with a provider-timed-out error.
                                owner.onAdFailedToLoad(adapter,
                                        AdapterLoadError.PROVIDER_TIMED_OUT);
                            }
                        });
                    }
                }
            };
            loadTimers.put(adapter, task);
            timer.schedule(task, millis);
        }

        /**
         * Stops an adapter's timeout once it has loaded or failed.
         */
        public void cancelTimerForAdapter(AdAdapter adapter) {
            TimerTask task = loadTimers.remove(adapter);
            if (task != null) {
                task.cancel();
            }
        }

        public void cancel() {
            // Cancelling the Timer discards every scheduled adapter and zone timeout, so none can
            // fire after completion.
            timer.cancel();
        }

        public void setOwner(AdZoneLoaderTask owner) {
            this.owner = owner;
        }

        public int getCurrentDuration() {
            // Elapsed milliseconds since startTimeoutTimer, cast to int; for example a start at
            // 1000 and a current time of 3500 give 2500.
            return (int)(new Date().getTime() - startTime);
        }

        public long getStartTime() {
            return this.startTime;
        }

    }
    private static final String TAG = AdZoneLoaderTask.class.getSimpleName();

    public enum State {
        Init,
        Loading,
        Finished;
    }

    public static interface Listener {
        public void loaderFinished(AdZone zone, AdLoadResult result);
    }

    @NonNull private final Listener listener;               // Gets notified when loading finishes
    @NonNull private final TimerController timerController; // Handles all timers related to loading
    @NonNull private final AdAdapter[] adapters;            // All of the adapters to use
    @NonNull private final AdZone zone;
    @NonNull private LoadReason loadReason;

    private final int concurrentLoads;                      // The max concurrent loads allowed
    private final long maxTotalLoadTime;                    // The max time allowed for all loads

    /** All of the errors encountered with the providers **/
    @NonNull private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;

    /** The time that each provider started loading **/
    @NonNull private HashMap<AdAdapter, Integer> adapterLoadStartTimes;

    /** All VAST errors reported while loading **/
    private HashSet<TimestampedVastError> vastErrors;

    @NonNull private State state;                           // The current state

    /** All the adapters that are currently loading */
    @NonNull private Set<AdAdapter> loadingAdapters;

    /** Separate list of adapters to throw on the loadingAdapters set as others finish **/
    @NonNull private ArrayList<AdAdapter> remainingAdaptersToLoad;

    public @NonNull AdZone getAdZone() {
        return zone;
    }

    public @NonNull LoadReason getLoadReason() {
        return loadReason;
    }

    /**
     * Changes the load reason if the new one has a higher priority.
     * @param loadReason The new load reason to use
     */
    public void upgradeLoadReason(LoadReason loadReason) {
        // The reason is only ever raised, never lowered; equal priority keeps the existing reason.
        if (loadReason.getPriority() > this.loadReason.getPriority()) {
            this.loadReason = loadReason;
        }
    }

    public AdLoadResult result = null;

    public AdZoneLoaderTask(@NonNull AdZone adZone,
                            @NonNull AdAdapter[] adapters,
                            int maxConcurrentLoads,
                            long totalLoadTime,
                            @NonNull LoadReason loadReason,
                            @NonNull TimerController timerController,
                            @NonNull Listener listener) {
        this.adapters = adapters;
        this.concurrentLoads = maxConcurrentLoads;
        this.maxTotalLoadTime = totalLoadTime;
        this.loadReason = loadReason;
        this.adapterErrors = new HashMap<>();
        this.state = State.Init;
        this.loadingAdapters = new HashSet<>(maxConcurrentLoads);
        this.remainingAdaptersToLoad = new ArrayList<>(adapters.length);
        Collections.addAll(this.remainingAdaptersToLoad, adapters);
        this.timerController = timerController;
        this.timerController.setOwner(this);
        this.zone = adZone;
        this.listener = listener;
        this.adapterLoadStartTimes = new HashMap<>();
        this.vastErrors = new HashSet<>();
    }

    public @NonNull State getState() {
        return state;
    }

    /**
     * Start the loading process
     */
    public void start() {
        if (state != State.Init) {
            return;
        }

        state = State.Loading;
        // The zone timeout starts before any adapter loads, so durations recorded for adapters are
        // measured from this point.
        timerController.startTimeoutTimer(maxTotalLoadTime);

        // if there are no adapters, finish the process
        // with the "waterfall empty" error.
        if (adapters.length == 0) {
            // An empty waterfall completes at once, and reportCompletion maps this to the
            // waterfall-empty error.
            reportCompletion(null);
            return;
        }

        startLoading(this.concurrentLoads);
    }

    /**
     * Starts an adapter as it is available.
     * @param count The number of adapters to start
     */
    private void startLoading(int count) {
        // Limited to the adapters still waiting; for example a request for 3 with 1 remaining
        // starts 1, and a request with none remaining starts nothing.
        count = Math.min(count, remainingAdaptersToLoad.size());
        if (count == 0) {
            FuseLog.v(TAG, "No More Adapters To Load");
        }
        // Take the next adapters off the remaining list.
        AdAdapter[] adaptersToLoad = popAdapters(count);

        // All chosen adapters are marked loading before any load call, so a synchronous callback
        // from an early adapter sees the later ones as in flight.
        for (AdAdapter adapter : adaptersToLoad) {
            loadingAdapters.add(adapter);
        }

        for (AdAdapter adapter : adaptersToLoad) {
            // A load call can finish or cancel the task synchronously, in which case the rest of
            // this batch is not started.
            if (state != State.Loading) {
                FuseLog.v(TAG, "Loading is completed, preventing more adapters from loading");
                return;
            }
            timerController.startTimerForAdapter(adapter, adapter.getTimeoutForLoadReason(loadReason));
            adapterLoadStartTimes.put(adapter, timerController.getCurrentDuration());
            adapter.load(this, zone);
        }
    }

    /**
     * Removes the desired number of adapters from the remainingAdaptersToLoad list
     * @param count The number to pop
     */
    private AdAdapter[] popAdapters(int count) {
        // Adapters are taken from the front, keeping waterfall order: earlier adapters in the
        // array have higher priority.
        AdAdapter[] adapters = new AdAdapter[count];

        for (int i = 0; i < count; i++) {
            adapters[i] = remainingAdaptersToLoad.remove(0);
        }
        return adapters;
    }

    /**
     * Creates a load result for the specified adapter.  This can
     * be called during loading.  If the adapter has a recorded status,
     * that will be returned.  Adapters that are still loading are
     * reported as AdapterLoadError.PROVIDER_STILL_LOADING, and adapters
     * that never started as AdapterLoadError.PROVIDER_LOAD_NOT_STARTED.
     *
     * @param adapter The adapter to create the load result for
     * @return <AdapterLoadResult> The result for the adapter.
     */
    public AdapterLoadResult createProviderResult(AdAdapter adapter) {
        TimestampedProviderStatus status = adapterErrors.get(adapter);
        Integer startTime = adapterLoadStartTimes.get(adapter);

        int endTime = 0;
        AdapterLoadError error = null;

        if (status != null) {
            endTime = status.duration;
            error = status.error;
        } else if (adapter.isAdAvailable(zone)) {
            endTime = timerController.getCurrentDuration();
            error = null;
        } else if (loadingAdapters.contains(adapter)) {
            error = AdapterLoadError.PROVIDER_STILL_LOADING;
        } else if (!hasStartedLoadingAdapter(adapter)) {
            error = AdapterLoadError.PROVIDER_LOAD_NOT_STARTED;
        }

        // A start time of -1 marks an adapter that never began loading. An adapter that is neither
        // loading nor waiting and has no status keeps a null error.
        return new AdapterLoadResult(adapter.getID(),
                adapter.isAdAvailable(zone),
                startTime != null ? startTime : -1,
                endTime,
                error);
    }

    private boolean hasStartedLoadingAdapter(AdAdapter adapter) {
        boolean hasStarted = true;
        for (AdAdapter remainingAdapter : remainingAdaptersToLoad) {
            if (adapter == remainingAdapter) {
                hasStarted = false;
                break;
            }
        }
        return hasStarted;
    }

    /**
     * Reports that the AdZoneLoaderTask has finished processing.
     * @param suggestedError An error to report if the load failed.
     *                       The error will only get reported if
     *                       no adapter has loaded an ad
     */
    private void reportCompletion(@Nullable FuseCheckAdError suggestedError) {
        // Completion is reported at most once. Cancel also sets Finished, so a cancelled task
        // never notifies its listener.
        if (state != State.Loading) {
            return;
        }

        state = State.Finished;

        // All pending timeouts are stopped before results are built, so no timeout arrives after
        // completion.
        timerController.cancel();

        boolean loaded = false;

        ArrayList<AdapterLoadResult> localResults = new ArrayList<>(adapters.length);
        for (AdAdapter adapter : adapters) {
            AdapterLoadResult result = createProviderResult(adapter);

            if (result.didLoad) {
                loaded = true;
            }

            localResults.add(result);
        }

        // Determine the error that occurred
        FuseCheckAdError error = null;
        // Any loaded adapter makes the load a success and discards the suggested error, even a
        // zone timeout.
        if (loaded) {
            error = null;
        } else {
            if (suggestedError != null) {
                error = suggestedError;
            } else if (adapters.length == 0) {
                error = FuseCheckAdError.CHECKAD_WATERFALL_EMPTY;
            } else {
                error = FuseCheckAdError.CHECKAD_NO_FILL;
            }
        }

        // Create the final result
        result = new AdLoadResult(loaded,
                0,
                error,
                vastErrors,
                localResults.toArray(new AdapterLoadResult[localResults.size()]));

        listener.loaderFinished(zone, result);
    }

    /**
     * Notification that the total loading time has taken too long,
     * and the load task should stop.
     */
    public void onLoadingTimeoutReached() {
        reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
    }

    /**
     * Stop the task
     */
    public void cancel() {
        state = State.Finished;
        timerController.cancel();
    }

    // LoadListener overrides
    @Override
    public void onAdLoaded(@NonNull AdAdapter loadedAdapter) {
        // A success clears any earlier failure recorded for the same adapter, for example a
        // timeout followed by a late load.
        adapterErrors.remove(loadedAdapter);
        timerController.cancelTimerForAdapter(loadedAdapter);

        // Wait until all higher priority adapters have returned.
        for (AdAdapter adapter : adapters) {
            if (adapter == loadedAdapter) {
                // Finish the load if all higher adapters returned only errors
                reportCompletion(null);
                break;
            } else if (loadingAdapters.contains(adapter)) {
                // Wait for all remaining higher priority adapters to return
                FuseLog.v(TAG, "Adapter " + loadedAdapter.getID() + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
                break;
            }
        }
    }

    /**
     * Determines whether reporting should wait.  Returns true if a higher
     * priority adapter than the specified one is still loading.
     */
    private boolean shouldDeferReporting(AdAdapter requestingAdapter) {
        for (AdAdapter adapter : adapters) {
            if (adapter == requestingAdapter) {
                return false;
            }

            if (loadingAdapters.contains(adapter)) {
                return true;
            }
        }

        // should only get here if the specified adapter isn't even in our list
        return false;
    }

    @Override
    public void onAdFailedToLoad(@NonNull AdAdapter failedAdapter, @NonNull AdapterLoadError error) {
        TimestampedProviderStatus status = new TimestampedProviderStatus(timerController.getCurrentDuration(), error);
        // The failure is recorded even if the adapter is no longer tracked as loading.
        adapterErrors.put(failedAdapter, status);
        timerController.cancelTimerForAdapter(failedAdapter);


        // Decrement the loading count and allow another load to start
        if (loadingAdapters.contains(failedAdapter) && state == State.Loading) {
            loadingAdapters.remove(failedAdapter);
            startLoading(1);
        }

        // Check if we should report completion.  Example scenario:
        //
        // Zone has 2 adapters, both start loading
        // AdAdapter2 gets loaded before AdAdapter1
        // AdAdapter1 either times out or fails immediately
        // Report completion should be called with the status/error of
        // AdAdapter2

        for (AdAdapter adapter : adapters) {
            // If the adapter wasn't loaded for some reason, return
            // and allow the error to return
            if (!hasStartedLoadingAdapter(adapter)) {
                return;
            }

            if (adapter.isAdAvailable(zone)) {
                // A lower-priority fill is held until every higher-priority adapter has finished
                // loading.
                if (shouldDeferReporting(adapter)) {
                    return;
                }
                reportCompletion(null);
                break;
            }
        }

        // With nothing left loading and nothing filled, the load ends; reportCompletion then
        // reports no fill unless an ad turns out to be available.
        if (loadingAdapters.size() == 0) {
            // All adapters have failed. If the reported adapter is the last
            // one, finish the load and allow the original error to return.
            reportCompletion(null);
        }
    }

    @Override
    public void onVastError(@NonNull AdAdapter adapter, int errorCode) {
        vastErrors.add(new TimestampedVastError(adapter.getID(),
                errorCode,
                timerController.startTime + timerController.getCurrentDuration()));
    }

}
