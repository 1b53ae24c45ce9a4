package com.zalvebex.events;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.log.FuseLog;

public class CustomEventManager {

    private static final String TAG="CustomEvents";
    private final API mApi;

    public CustomEventManager(@NonNull final API api){
        mApi=api;
    }

    /**
     * Register a custom event with an integer id and value.
     *
     * @param id    a number between 1 and 10 (inclusive)
     * @param value any integer
     */
    public boolean registerCustomEvent(@IntRange(from = 1, to = 10) final int id, final int value) {

        // The int overload accepts only ids 1 to 10; anything else is logged and rejected with
        // false, and the API is not called.
        if ((id < 1) || (id > 10)) {
            FuseLog.public_e(TAG,"Custom event id for ints must be between 1 and 10.");
            return false;
        }

        mApi.registerCustomEvent(id, value, null);
        return true;
    }

    /**
     * Register a custom event with an integer id and string value.
     *
     * @param id    a number between 11 and 20 (inclusive)
     * @param value a string
     */
    public boolean registerCustomEvent(@IntRange(from = 11, to = 20) final int id, @NonNull final String value) {
        // String values use the separate id range 11 to 20, so one id never carries both kinds of
        // value.
        if ((id < 11) || (id > 20)) {
            FuseLog.public_e(TAG,"Custom event id for Strings must be between 11 and 20.");
            return false;
        }

        mApi.registerCustomEvent(id, value, null);
        return true;
    }


}
