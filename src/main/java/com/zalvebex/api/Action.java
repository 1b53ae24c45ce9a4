package com.zalvebex.api;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;

import java.util.LinkedHashMap;

/**
 * One call to the server: its type and the values it sends.
 */
public class Action {
    @NonNull public final ActionType actionType;
    /**
     * Insertion order is kept; putting a key again replaces its value but keeps its first
     * position.
     */
    @NonNull public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Action(@NonNull ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Adds a value; a null value is left out of the request.
     */
    public Action put(@NonNull String key, Object value) {
        // Booleans go as "1" or "0", anything else as String.valueOf, e.g. put("level", 3) sends
        // "3".
        if (value != null) {
            params.put(key, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return this;
    }

    /**
     * Told of the outcome of an action on the main thread, with the object it was built with.
     */
    public abstract static class ActionListener<T> {
        /**
         * Handed back unchanged to both callbacks.
         */
        private final T mObject;

        public ActionListener(T object) {
            mObject = object;
        }

        public abstract void onActionRequestCompleted(T object, Response response);

        public abstract void onActionRequestFailed(T object, @NonNull FuseError error);

        /**
         * Package-private, so only this package reports outcomes.
         */
        void completed(Response response) {
            onActionRequestCompleted(mObject, response);
        }

        void failed(@NonNull FuseError error) {
            onActionRequestFailed(mObject, error);
        }
    }
}
