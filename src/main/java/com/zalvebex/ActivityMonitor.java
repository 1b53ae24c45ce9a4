/*
 * Tracks which activity is in the foreground through application-wide lifecycle callbacks and
 * turns pauses and resumes into session suspend and resume calls on the API. When the activity
 * last recorded by a resume pauses, the state becomes PossiblySuspended and a one-shot timer
 * starts. If nothing resumes before the timeout fires, onProbablySuspended marks the session
 * Suspended and calls suspendSession. A later resume cancels any pending timer, records the
 * activity in the shared ActivityProvider and, if the session was suspended, sends resumeSession
 * with location, Wi-Fi state and adapter ids. Resume and the timer callback are synchronized
 * because the timer fires on its own thread.
 */
package com.zalvebex;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.api.API;
import com.zalvebex.location.LocationService;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridges the gap between session suspension behavior needed by the Fuse API and what is available
 * to observe in the Android SDK.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityMonitor";
    /**
     * 15 * 1000 = 15000 ms, so the session is suspended 15 seconds after the tracked activity
     * pauses if no resume comes first.
     */
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15 * 1000;

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final API mApi;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    private @NonNull final LocationService mLocationService;
    @NonNull
    private final ActivityMonitor.ActivityTimer mTimer;

    @NonNull
    private SessionStatus mSessionStatus = SessionStatus.Active;
    private @NonNull final AdAdapterCollection mAdAdapterCollection;
    private int mSuspendTimeout;

    public ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                           @NonNull API api, @NonNull DeviceInfo deviceInfo,
                           @NonNull LocationService locationService, @NonNull AdAdapterCollection adAdapterCollection)  {
        this(activity, activityProvider, api, deviceInfo, locationService, adAdapterCollection, new ActivityTimer());
    }

    /**
     * Takes the timer as a parameter so another ActivityTimer can be supplied; the listener is set
     * on the timer before the timeout is pushed into it.
     */
    ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                    @NonNull API api, @NonNull DeviceInfo deviceInfo, @NonNull LocationService locationService,
                    @NonNull AdAdapterCollection adAdapterCollection, @NonNull ActivityTimer timer)  {
        mApi = api;
        mActivityProvider = activityProvider;
        mTimer = timer;
        mTimer.setListener(this);
        mDeviceInfo = deviceInfo;
        mLocationService = locationService;
        mAdAdapterCollection = adAdapterCollection;

        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        // Registration comes after every field is assigned, so callbacks that arrive once
        // registered find the monitor fully set up.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * The timer reads this value each time startPauseTimer schedules a task, so a change takes
     * effect at the next pause.
     */
    private void setSuspendTimeout(int timeoutMS) {
        mSuspendTimeout = timeoutMS;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    // ActivityLifeCycleCallbacks:

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        FuseLog.e(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());

        // Cancelling first keeps a switch between activities from suspending the session, e.g. A
        // pauses and B resumes 2 seconds later, well inside the 15 second window.
        mTimer.cancelPauseTimer();
        mActivityProvider.set(activity);

        if (mSessionStatus == SessionStatus.Suspended) {
            Location location = mLocationService.getRawLastKnownLocation(mActivityProvider.get());

            // With no known location, latitude, longitude and accuracy are all sent as 0.
            double lat = (location != null) ? location.getLatitude() : 0;
            double lon = (location != null) ? location.getLongitude() : 0;
            float accuracy = (location != null) ? location.getAccuracy() : 0;

            String adapterIdsRequiringContent = StringUtil.join(mAdAdapterCollection.getAdapterIdsRequiringContent(), ",");

            mApi.resumeSession(mDeviceInfo.isConnectedToWifi(), lat, lon, accuracy, adapterIdsRequiringContent, null);
        }
        // Set unconditionally, so PossiblySuspended also returns to Active without any request
        // being sent.
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses of any activity other than the one recorded by the last resume are ignored and
        // start no timer.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            mTimer.startPauseTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    // end ActivityLifecycleCallbacks

    public synchronized void onProbablySuspended() {
        // Runs on the timer's thread; a resume that came first has made the session active again.
        if (mSessionStatus != SessionStatus.PossiblySuspended) {
            return;
        }
        mSessionStatus = SessionStatus.Suspended;
        mApi.suspendSession(null);
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    /**
     * Holds at most one pending java.util.Timer: startPauseTimer does nothing while one exists,
     * and cancelPauseTimer cancels it and clears the field.
     */
    public static class ActivityTimer {

        private ActivityMonitor listener;
        private Timer timer;
        private int suspendTimeout;

        public void startPauseTimer() {
            if (timer != null) {
                return;
            }

            timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the main thread.
                    listener.onProbablySuspended();
                }
            }, suspendTimeout);
        }

        public void cancelPauseTimer() {
            if (timer == null) {
                return;
            }

            timer.cancel();
            // Clearing the field lets the next startPauseTimer create a fresh Timer, since a
            // cancelled Timer cannot be scheduled again.
            timer = null;
        }

        public void setSuspendTimeout(int suspendTimeout) {
            this.suspendTimeout = suspendTimeout;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }
    }

    /**
     * Moves Active to PossiblySuspended on pause, to Suspended when the timer fires, and back to
     * Active on any resume.
     */
    enum SessionStatus {
        Active, PossiblySuspended, Suspended,
    }

}
