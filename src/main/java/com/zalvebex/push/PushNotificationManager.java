package com.zalvebex.push;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.PersistentStorage;
import com.zalvebex.util.StringUtil;

/**
 * Process-wide singleton; tokens and clicks that arrive before a session starts are held in static
 * fields and replayed once onSessionStarted runs.
 */
public class PushNotificationManager {

    private static final String TAG = "PushNotificationManager";

    @Nullable
    private static PushNotificationManager sInstance;

    public static @Nullable  PushNotificationManager getInstance() {
        return sInstance;
    }

    @NonNull
    private final API mApi;

    @NonNull
    private final PersistentStorage mPersistentStorage;

    @NonNull
    private final ActivityProvider mActivityProvider;

    @NonNull
    private final DeviceInfo mDeviceInfo;

    @NonNull
    private final FuseSDKListener mListener;

    /**
     * Each call replaces the previous instance, and any session-started state it held is lost.
     */
    public static PushNotificationManager init(@NonNull API api,
                                               @NonNull PersistentStorage persistentStorage,
                                               @NonNull ActivityProvider activityProvider,
                                               @NonNull DeviceInfo deviceInfo,
                                               @NonNull FuseSDKListener listener) {
        sInstance = new PushNotificationManager(api, persistentStorage, activityProvider, deviceInfo, listener);
        return sInstance;
    }

    private PushNotificationManager(@NonNull API api,
                                    @NonNull PersistentStorage persistentStorage,
                                    @NonNull ActivityProvider activityProvider,
                                    @NonNull DeviceInfo deviceInfo,
                                    @NonNull FuseSDKListener listener) {
        mApi = api;
        mPersistentStorage = persistentStorage;
        mActivityProvider = activityProvider;
        mDeviceInfo = deviceInfo;
        mListener = listener;
    }

    public void registerForPush(@Nullable Intent pendingIntent, int smallIconID, int largeIconID, String... senderIds) {
        // if any of the required parameters are invalid, just return
        if(senderIds.length == 0) {
            FuseLog.public_e(TAG,"Can not register for push notifications due to invalid parameters");
            return;
        }

        // we also need an activity before we can proceed
        Activity activity = mActivityProvider.get();

        // arguments parsed, we are sane. Check to make sure a pending intent was supplied and if not, build one
        if(pendingIntent == null) {

            // if there wasn't an activity, we can't continue
            if(activity == null) {
                FuseLog.public_e(TAG,"Can not register for push notifications due to invalid activity");
                return;
            }

            // Falls back to relaunching the app's own launcher activity when the notification
            // should open it.
            pendingIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        }

        // check the small icon resource, and if invalid, attempt revert to app icon resource
        if(smallIconID <= 0) {
            // Activity is needed only for the defaults; with both an intent and an icon supplied,
            // registration continues without one.
            if(activity == null) {
                FuseLog.public_e(TAG,"Can not register for push notifications due to invalid activity");
                return;
            }

            smallIconID = activity.getApplicationInfo().icon;
        }

        // The return value is discarded.
        mDeviceInfo.getAppName();

        // ensure that if there is an existing gcm registration id stored, use it, otherwise register with google
        String registrationID = getStoredRegistrationID();

        // now that we have valid parameters, store them
        mPersistentStorage.setValue(PersistentStorage.GCM_OPEN_INTENT, pendingIntent.toUri(0));
        // Only the first sender id is persisted, while all of them are passed on to token
        // registration.
        mPersistentStorage.setValue(PersistentStorage.GCM_SENDER_ID, senderIds[0]);
        mPersistentStorage.setValue(PersistentStorage.GCM_ICON_ID, smallIconID);
        // Without a valid large icon the small icon is reused for the drawer, e.g. largeIconID 0
        // and smallIconID 42 store 42.
        mPersistentStorage.setValue(PersistentStorage.GCM_DRAWER_ICON_ID, largeIconID > 0 ? largeIconID : smallIconID);

        // now try to make sure we have a valid gcm registration id
        if(StringUtil.isNullOrEmpty(registrationID)) {
            requestGCMToken(senderIds);
        } else {
            // A stored token skips the registration round trip and goes through the same path as a
            // freshly received one.
            onGCMTokenReceived(registrationID);
        }
    }

    private void requestGCMToken(String[] senderIds) {

        // we also need an activity before we can proceed
        Activity activity = mActivityProvider.get();
        if(activity == null) {
            FuseLog.public_e(TAG,"Could not register for push notifications as no valid activity was found");
            return;
        }

        // take an initial crack at finding a gcm registration id
        FuseGCMRegistrar.register(activity, senderIds);
    }

    private String getStoredRegistrationID() {
        return mPersistentStorage.getValue(PersistentStorage.GCM_TOKEN);
    }

    @Nullable
    private static String mGcmToken;

    @Nullable
    private static String queuedGCMToken;

    /**
     * Static so it can be called before init; the token is kept and only reported once an instance
     * exists with a started session.
     */
    public static void onGCMTokenReceived(@NonNull String gcmToken) {
        FuseLog.d(TAG, "Received GCM Token: " + gcmToken);

        mGcmToken = gcmToken;
        PushNotificationManager instance = getInstance();

        if(instance != null && instance.hasSessionStarted) {
            instance.acceptNewGCMToken(gcmToken);
        } else {
            // Only the latest token is queued; an earlier queued token is overwritten.
            queuedGCMToken = gcmToken; // queue this for when we have a session
        }
    }

    private void acceptNewGCMToken(@NonNull String gcmToken) {
        mApi.registerPushNotificationToken(gcmToken, null); // we don't care about the response
        mListener.didReceiveGCMRegistrationToken(gcmToken);
    }

    private boolean hasSessionStarted = false;
    public void onSessionStarted() {
        this.hasSessionStarted = true;
        if(!StringUtil.isNullOrEmpty(queuedGCMToken)) {
            // Clearing the queue after delivery stops a later session start on the same instance
            // from reporting it again.
            acceptNewGCMToken(queuedGCMToken);
            queuedGCMToken = null;
        }
        if(!StringUtil.isNullOrEmpty(notificationIdOpenedBeforeSession)) {
            // Clears itself, so the click is reported once.
            reportNotificationOpened(notificationIdOpenedBeforeSession);
        }
    }

    public void clearCachedPushToken() {
        // Clears the stored token so the next registerForPush requests a new one instead of
        // reusing it.
        mPersistentStorage.setValue(PersistentStorage.GCM_TOKEN, null);
    }

    private static @Nullable String notificationIdOpenedBeforeSession = null;
    public static void onNotificationClicked(@NonNull String notificationId) {
        PushNotificationManager instance = getInstance();
        if(instance != null && instance.hasSessionStarted) {
            instance.reportNotificationOpened(notificationId);
        } else {
            // Only the most recent click before a session is kept; onSessionStarted reports it.
            notificationIdOpenedBeforeSession = notificationId;
        }
    }

    private void reportNotificationOpened(String notificationId) {
        notificationIdOpenedBeforeSession = null;
        // Reports with an empty token when none has been received yet.
        mApi.reportPushNotificationClicked(notificationId, mGcmToken != null ? mGcmToken : "", null);
    }
}
