/*
 * Shows the stored in-app messages one at a time as dialogs and reports views and clicks to the
 * API. showNotifications wraps the current messages in a queue, and processNotificationQueue takes
 * the next one, reads its shown and skipped counts from persistent storage, and either displays it
 * or counts it as skipped. A displayed message resumes the queue only when its dialog closes,
 * through onMessageClosed, while a skipped one moves on at once. notificationWillClose fires when
 * the queue runs out, or straight away when there is no activity or no message to show.
 */
package com.zalvebex.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.data.Message;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.PersistentStorage;

public class NotificationManager {
    private static final String TAG = "NotificationManager";
    @NonNull
    private final PersistentStorage persistentStorage;
    @NonNull
    private final API api;
    /**
     * Fixed at construction and sent with every viewed report.
     */
    private final int gamePlayCount;
    @NonNull
    private Message[] messages = new Message[] {};

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final FuseSDKListener mListener;

    @NonNull
    private final NotificationDialogFactory dialogFactory;

    public NotificationManager(int gamePlayCount, @NonNull PersistentStorage persistentStorage, @NonNull API api, @NonNull ActivityProvider activityProvider, @NonNull FuseSDKListener listener) {
        this(gamePlayCount, new NotificationDialogFactory(), persistentStorage, api, activityProvider, listener);
    }

    NotificationManager(int gamePlayCount, @NonNull NotificationDialogFactory dialogFactory, @NonNull PersistentStorage persistentStorage, @NonNull API api, @NonNull ActivityProvider activityProvider, @NonNull FuseSDKListener listener) {
        this.gamePlayCount = gamePlayCount;
        this.dialogFactory = dialogFactory;
        // The factory needs this back-reference before any dialog is shown, because its button and
        // cancel handlers call onMessageClosed on it.
        this.dialogFactory.setManager(this);
        this.persistentStorage = persistentStorage;
        this.api = api;
        mActivityProvider = activityProvider;
        mListener = listener;
    }

    /**
     * A queue built by showNotifications keeps the array it was given, so replacing the messages
     * here does not change a sequence already in progress.
     */
    public void setMessages(@NonNull Message[] messages) {
        this.messages = messages;
    }

    @NonNull
    public Message[] getMessages() {
        return messages;
    }

    public boolean isNotificationAvailable() {
        if (messages.length > 0)
            return true;
        return false;
    }

    public void showNotifications() {
        final Context context = mActivityProvider.get();
        // Make sure we have an activity to work with
        if (context == null) {
            FuseLog.public_w(TAG, "Show notifications request could not be completed as no activity is available to it");
            mListener.notificationWillClose();
            return;
        }

        // Make sure we have notifications available to show
        if (messages.length == 0) {
            FuseLog.d(TAG, "Show notifications request but no notifications exist");
            mListener.notificationWillClose();
            return;
        }

        NotificationQueue queue = new NotificationQueue(messages);
        // Start the processing
        processNotificationQueue(queue, context);
    }

    void processNotificationQueue(@NonNull NotificationQueue queue, @NonNull Context context) {
        Message message = queue.nextMessage();
        if (message == null) {
            mListener.notificationWillClose();
            FuseLog.d(TAG, "Finished displaying messages");
            return;
        }

        // The counts are stored under per-message keys and default to zero, so a message never
        // seen before starts at 0 shown and 0 skipped.
        String shownKey = message.getShownCountKey();
        String skippedKey = message.getSkippedCountKey();
        int numTimesShown = persistentStorage.getInt(shownKey, 0);
        int numTimesSkipped = persistentStorage.getInt(skippedKey, 0);
        if (message.shouldBeShown(numTimesShown, numTimesSkipped)) {
            FuseLog.v(TAG, "Showing in app notification: " + message.toString());
            api.reportFuseNotificationViewed(message.getID(), gamePlayCount, null);
            // Stores the incremented count, so a stored 2 becomes 3; it is written before the
            // dialog appears, so it counts displays rather than closes.
            persistentStorage.setValue(shownKey, ++numTimesShown);
            dialogFactory.displayDialogForMessage(message, context, queue);
        } else {
            FuseLog.v(TAG, "Skipping in app notification: " + message.toString());
            persistentStorage.setValue(skippedKey, ++numTimesSkipped);
            // Skipped messages recurse immediately within the same call, so a run of skipped
            // messages is passed over before this method returns.
            processNotificationQueue(queue, context);
        }
    }

    /**
     * Walks its array in order, one message per call to nextMessage, and returns null after the
     * last; it has no reset, so each queue serves one pass.
     */
    public static class NotificationQueue {
        private final Message[] messages;
        private int index = 0;

        NotificationQueue(@NonNull Message[] messages) {
            this.messages = messages;
        }

        @Nullable
        public Message nextMessage() {
            if (messages.length > index)
                return messages[index++];
            return null;
        }
    }

    /**
     * Called each time a dialog closes; only a click reports to the API and passes the message's
     * action to the listener, and in either case the next message follows.
     */
    void onMessageClosed(@NonNull Message message, boolean clicked, @NonNull NotificationQueue queue, @NonNull Context context) {
        if (clicked) {
            api.reportFuseNotificationClicked(message.id, null);
            mListener.notificationAction(message.action);
        }
        processNotificationQueue(queue, context);
    }

    public static class NotificationDialogFactory {
        private NotificationManager manager;

        public AlertDialog displayDialogForMessage(@NonNull final Message message, @NonNull final Context context, @NonNull final NotificationQueue queue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(message.title);
            builder.setMessage(message.body);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // any button other than cancel counts as a click
                    boolean clicked = (which != DialogInterface.BUTTON_NEGATIVE);
                    manager.onMessageClosed(message, clicked, queue, context);
                }
            };

            // A neutral button is not BUTTON_NEGATIVE, so pressing the single button always counts
            // as a click.
            if (message.mandatory || !message.isUrl) {
                // Mandatory or non-URL messages get a single button
                builder.setNeutralButton(message.actionTitle, listener);
            } else {
                // Only this two-button layout lets the user decline through a button, the negative
                // one, without a click being counted.
                builder.setPositiveButton(message.actionTitle, listener);
                builder.setNegativeButton(message.cancelTitle, listener);
            }
            // Backing out of the dialog, or touching outside it, is a dismiss.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    manager.onMessageClosed(message, false, queue, context);
                }
            });
            // The queue advances only through the click and cancel handlers above, not when this
            // method returns.
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }

        public void setManager(@NonNull NotificationManager manager) {
            this.manager = manager;
        }
    }
}
