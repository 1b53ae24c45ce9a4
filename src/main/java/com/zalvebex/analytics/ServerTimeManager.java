/*
 * Requests the server's UTC time. As a response handler, it passes any response that carries a
 * server time to the listener as a Date.
 */
package com.zalvebex.analytics;

import android.support.annotation.NonNull;

import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

import java.util.Date;

public class ServerTimeManager implements ResponseHandler {

    private final FuseSDKListener mListener;
    private final API mApi;

    public ServerTimeManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    public void requestUTCTime() {
        mApi.updateServerUTCTime(null);
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // -1 marks a response without a time. Otherwise serverTime is treated as seconds and
        // multiplied by 1000L in long arithmetic for the millisecond Date constructor, so
        // 1500000000 becomes 1500000000000.
        if (response.serverTime != -1) {
            mListener.timeUpdated(new Date(response.serverTime * 1000L));
            return true;
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }


}
