package com.zalvebex;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * A class to provide mutable access Activities to consumers.
 * 
 */
public class ActivityProvider {

    /**
     * Starts as the constructor's activity and is replaced on each resume. May be null.
     */
    private Activity mActivity;

    public ActivityProvider(Activity activity) {
        mActivity = activity;
    }

    @Nullable
    public Activity get() {
        return mActivity;
    }
    
    public void set(@Nullable Activity activity) {
    	mActivity = activity;
    }

}
