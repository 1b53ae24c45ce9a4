package com.zalvebex.push;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.iid.InstanceID;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.PersistentStorage;
import com.zalvebex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * Gets a GCM push token for the sender ids off the main thread, keeps it under
 * PersistentStorage.GCM_TOKEN and hands it to PushNotificationManager on the main thread.
 */
public class FuseGCMRegistrar {
    private static final String TAG = "FuseGCMRegistrar";
    private static final String GCM_SCOPE = "GCM";

    /**
     * Returns at once; the token arrives later through PushNotificationManager.onGCMTokenReceived.
     * When no token can be had, the failure is only logged.
     */
    public static void register(@NonNull Activity activity, @NonNull String... senderIds) {
        // Both are made on the calling thread before the worker starts. The worker only reads
        // them.
        final InstanceID instanceID = InstanceID.getInstance(activity);
        final PersistentStorage persistentStorage = new PersistentStorage(activity);
        // One token covers every sender, e.g. {"1", "2"} asks for the token of "1,2".
        final String authorizedEntity = StringUtil.join(Arrays.asList(senderIds), ",");

        // getToken blocks on the network, so it runs on its own thread named after TAG, never on
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String token;
                try {
                    token = instanceID.getToken(authorizedEntity, GCM_SCOPE);
                } catch (IOException e) {
                    FuseLog.e(TAG, "Could not get a GCM token", e);
                    // On failure nothing is stored and PushNotificationManager is never called.
                    return;
                }
                // The token is stored on the worker. It is then handed over on the main thread,
                // where onGCMTokenReceived always runs.
                persistentStorage.setValue(PersistentStorage.GCM_TOKEN, token);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PushNotificationManager.onGCMTokenReceived(token);
                    }
                });
            }
        }, TAG).start();
    }
}
