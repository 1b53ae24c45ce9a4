/*
 * Reacts to a session-start response: it records the session id on the request builder, notifies
 * push handling, and schedules an ad bodies request on the given Handler after a delay. After
 * handling, it notifies the listener and debug state and, unless the response disables autoload,
 * loads the "Default" zone. The disableAutoload flag is read in both steps, so the same response
 * controls both disabling autoload in the ad manager and skipping the initial zone load.
 */
package com.zalvebex.api.handlers;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.zalvebex.FuseDebug;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.api.API;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.TimezoneInfo;

/**
 * Sets the sessionId on the RequestBuilder and schedules fetching the ad bodies
 */
public class NewSessionHandler implements ResponseHandler {

    /**
     * Fallback delay of 30 seconds before fetching ad bodies, used when the response gives no
     * autoFetchAdsDelay.
     */
    public static final int DEFAULT_FETCH_AD_BODIES_DELAY_MS = 30000;

    @NonNull private final FuseDebug mFuseDebug;
    @NonNull private final FuseSDKListener mListener;
    @NonNull private final RequestBuilder mRequestBuilder;
    @NonNull private final AdManager mAdManager;
    @NonNull private final API mApi;
    @NonNull private final DeviceInfo mDeviceInfo;
    @NonNull private final OrientationProvider mOrientationProvider;
    @NonNull private final TimezoneInfo mTimezoneInfo;
    @NonNull private final Handler mHandler;
    @NonNull private final PushNotificationManager mPushNotificationManager;

    public NewSessionHandler(@NonNull RequestBuilder requestBuilder,
                             @NonNull FuseSDKListener listener,
                             @NonNull API api,
                             @NonNull DeviceInfo deviceInfo,
                             @NonNull OrientationProvider orientationProvider,
                             @NonNull TimezoneInfo timezoneInfo,
                             @NonNull Handler handler,
                             @NonNull FuseDebug fuseDebug,
                             @NonNull PushNotificationManager pushNotificationManager,
                             @NonNull AdManager adManager) {
        mRequestBuilder = requestBuilder;
        mListener = listener;
        mApi = api;
        mDeviceInfo = deviceInfo;
        mOrientationProvider = orientationProvider;
        mTimezoneInfo = timezoneInfo;
        mHandler = handler;
        mFuseDebug = fuseDebug;
        mPushNotificationManager = pushNotificationManager;
        mAdManager = adManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // Without a session id nothing is set or scheduled and the handler reports false.
        if (StringUtil.isNullOrEmpty(response.sessionID)){
            return false;
        }

        mRequestBuilder.setSessionID(response.sessionID);

        mPushNotificationManager.onSessionStarted();
        // disableAutoload is a nullable Boolean; null counts as false, and the explicit null check
        // avoids unboxing a null.
        if (response.disableAutoload != null && response.disableAutoload) {
            mAdManager.disableAutoLoad();
        }
        int delay = DEFAULT_FETCH_AD_BODIES_DELAY_MS;
        if(response.autoFetchAdsDelay != null) {
            delay = response.autoFetchAdsDelay;
        }
        // The runnable runs on the Handler's looper after the delay, so orientation, timezone and
        // window size are read when the request is sent, not when the session started.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int orientation = mOrientationProvider.getOrientation();
                String tzAbbrev = mTimezoneInfo.getTimezoneAbbreviation();
                String tzOffset = String.valueOf(mTimezoneInfo.getTimezoneOffset());
                DeviceInfo.Rect visibleSize = mDeviceInfo.getVisibleWindowSize();
                mApi.requestAdBodies(orientation,tzAbbrev,tzOffset,visibleSize.height,visibleSize.width,visibleSize.top,visibleSize.bottom,mDeviceInfo.isConnectedToWifi(), null);
            }
        },delay);
        return true;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        mListener.sessionStartReceived();
        mFuseDebug.setSessionStarted();
        // Mirrors the check in handleResponse: a null or false autoload flag lets the Default zone
        // load with LoadReason.Other.
        if (!(response.disableAutoload != null && response.disableAutoload))
            mAdManager.loadZone("Default", LoadReason.Other);
    }
}
