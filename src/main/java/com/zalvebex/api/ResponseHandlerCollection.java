package com.zalvebex.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Runs every handler's handleResponse on an answer, then onPostHandle for the handlers that
 * returned true, in the order they were added.
 */
public class ResponseHandlerCollection {
    /**
     * Handlers run in the order they were added; one added twice runs twice.
     */
    private final ArrayList<ResponseHandler> mHandlers = new ArrayList<>();

    public void addHandlers(@NonNull ResponseHandler[] handlers) {
        for (ResponseHandler handler : handlers) {
            mHandlers.add(handler);
        }
    }

    public void handle(@NonNull Response response) {
        ArrayList<ResponseHandler> handled = new ArrayList<>();
        for (ResponseHandler handler : mHandlers) {
            if (handler.handleResponse(response)) {
                handled.add(handler);
            }
        }
        // This second pass starts only after every handleResponse, so onPostHandle sees what all
        // handlers did with the answer.
        for (ResponseHandler handler : handled) {
            handler.onPostHandle(response);
        }
    }
}
