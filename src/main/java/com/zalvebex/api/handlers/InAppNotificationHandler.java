/*
 * Hands the in-app messages from a response to the notification manager when there is at least
 * one, reporting true in that case and false otherwise.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.notifications.NotificationManager;

public class InAppNotificationHandler implements ResponseHandler {

    private final NotificationManager mNotificationManager;

    public InAppNotificationHandler(NotificationManager notificationManager) {
        mNotificationManager = notificationManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // Zero messages leave the manager's current messages untouched.
        if (response.messages.length > 0) {
            mNotificationManager.setMessages(response.messages);
            return true;
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
