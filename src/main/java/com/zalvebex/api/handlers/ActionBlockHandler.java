/*
 * Applies the server's per-action enable flags from a response to the API, converting each numeric
 * id to an ActionType. It reports true whenever the response carries an actions map, even an empty
 * one, and does nothing after handling.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

public class ActionBlockHandler implements ResponseHandler {
    @NonNull private final API mApi;

    public ActionBlockHandler(@NonNull API api) {
        mApi = api;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.actions != null) {
            // Maps each action id to whether that action is enabled
            for(Integer actionId:response.actions.keySet()){
                boolean isEnabled = response.actions.get(actionId);
                // Each id goes through ActionType.fromValue, so the API receives the typed action
                // rather than the raw integer.
                mApi.setActionEnabled(ActionType.fromValue(actionId),isEnabled);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
