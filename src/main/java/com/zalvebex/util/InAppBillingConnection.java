package com.zalvebex.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.log.FuseLog;

/**
 * A connection to the Play Store's in-app billing service; it keeps the service's binder while
 * bound. A device without the store just logs a warning.
 */
public class InAppBillingConnection {
    private static final String TAG = "InAppBillingConnection";
    private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    @Nullable
    private IBinder mService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The system calls this on the main thread when the bind completes. It may call it
            // again after a disconnect, which sets mService back to null until then.
            mService = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Binds through the application context, so the binding outlives the activity.
     */
    public void initConnection(@NonNull Activity activity) {
        Intent intent = new Intent(BILLING_BIND_ACTION);
        // Without a package the intent is implicit, which bindService rejects from Android 5.0 on.
        intent.setPackage(STORE_PACKAGE);
        try {
            // False means no service answered the action, e.g. no Play Store on the device.
            if (!activity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                FuseLog.w(TAG, "Could not bind the in-app billing service");
            }
        } catch (RuntimeException e) {
            FuseLog.w(TAG, "Could not bind the in-app billing service", e);
        }
    }
}
