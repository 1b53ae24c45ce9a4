/*
 * Reports response timings back to the API for selected action types. handleResponse only updates
 * which types are tracked, starting from SESSION_START and GET_AD and replaced by the response's
 * rtaActions list when given, and always returns true; onPostHandle then sends one timing report
 * per matching request action.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

public class RTATimingReporter implements ResponseHandler {
    @NonNull ActionType[] mActionTypes = new ActionType[]{ActionType.SESSION_START, ActionType.GET_AD};
    @NonNull private final API mApi;

    public RTATimingReporter(@NonNull API api){
        mApi = api;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {

        if (response.rtaActions != null){
            mActionTypes = response.rtaActions;
        }

        return true;
    }

    @Override
    public void onPostHandle(@NonNull final Response response) {
        if (response.requestActions == null) {
            return;
        }

        for (Action action : response.requestActions) {
            for (final ActionType actionType : mActionTypes) {
                if (action.actionType == actionType) {
                    // A missing server response time is sent as 0.0; the request duration is
                    // passed as given.
                    mApi.reportResponseTime(actionType.value(), response.requestDuration, response.serverResponseTime != null ? response.serverResponseTime.floatValue() : 0.0F, null);
                }
            }
        }
    }
}
