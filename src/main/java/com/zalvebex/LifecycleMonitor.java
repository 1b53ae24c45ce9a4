/*
 * Follows which activity of the application is in the foreground and reports changes to a
 * Listener. The constructor seeds the current activity with the given one. start must be called to
 * register for application-wide lifecycle callbacks. After that, each resume replaces the current
 * activity and notifies, and a pause of that same activity clears it to null and reports it
 * hidden; other lifecycle events are ignored.
 */
package com.zalvebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Tracks the currently resumed activity and notifies the listener when it changes or is hidden.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private final Listener listener;
    private Activity currentActivity;
    Context appContext;

    public LifecycleMonitor(@NonNull Activity activity, @NonNull Listener stateListener) {
        listener = stateListener;
        appContext = activity.getApplicationContext();
        currentActivity = activity;
    }

    public void start() {
        currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns null after the tracked activity pauses, until another activity resumes.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        listener.onCurrentActivityChanged(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a pause of the tracked activity clears it: if B has already resumed when A's pause
        // arrives, current stays B and no hidden event fires.
        if (activity == currentActivity) {
            currentActivity = null;
            listener.onCurrentActivityHidden();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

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

    public interface Listener {
        void onCurrentActivityChanged(Activity activity);
        void onCurrentActivityHidden();
    }

}
