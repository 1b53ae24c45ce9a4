/*
 * Represents a dialog message whose texts, flags and view limits are parsed from a string map.
 * createFromValues returns null unless the id and all six text fields are present. The storage
 * keys built from the id name per-message shown and skipped counters. shouldBeShown turns those
 * counts into a show or don't-show decision.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.util.HashMapCaster;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

public class Message {
    public final int id;
    public final boolean sticky;
    public final int showOnView;
    public final boolean isUrl;
    public final boolean mandatory;
    public final boolean upgrade;
    public final int maxViews;
    @NonNull
    public final String title;
    @NonNull
    public final String body;
    @NonNull
    public final String cancelTitle;
    @NonNull
    public final String action;
    @NonNull
    public final String actionTitle;
    @NonNull
    public final String okTitle;

    public Message(final int id, final boolean sticky, final int showOnView, final boolean isUrl, final boolean mandatory, final boolean upgrade,
                   final int maxViews, @NonNull final String title, @NonNull final String body, @NonNull final String cancelTitle,
                   @NonNull final String action, @NonNull final String actionTitle, @NonNull final String okTitle) {
        this.id = id;
        this.sticky = sticky;
        this.showOnView = showOnView;
        this.isUrl = isUrl;
        this.mandatory = mandatory;
        this.upgrade = upgrade;
        this.maxViews = maxViews;
        this.title = title;
        this.body = body;
        this.cancelTitle = cancelTitle;
        this.action = action;
        this.actionTitle = actionTitle;
        this.okTitle = okTitle;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Message{");
        sb.append("id=").append(id);
        sb.append(", sticky=").append(sticky);
        sb.append(", showOnView=").append(showOnView);
        sb.append(", isUrl=").append(isUrl);
        sb.append(", mandatory=").append(mandatory);
        sb.append(", upgrade=").append(upgrade);
        sb.append(", maxViews=").append(maxViews);
        sb.append(", title='").append(title).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", cancelTitle='").append(cancelTitle).append('\'');
        sb.append(", action='").append(action).append('\'');
        sb.append(", actionTitle='").append(actionTitle).append('\'');
        sb.append(", okTitle='").append(okTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public int getID() {
        return id;
    }

    /**
     * Builds a key that is unique per message id: id 7 gives "MESSAGE_SHOWN_COUNT_7".
     * getSkippedCountKey follows the same pattern.
     */
    public String getShownCountKey() {
        return "MESSAGE_SHOWN_COUNT_" + id;
    }

    public String getSkippedCountKey() {
        return "MESSAGE_SKIPPED_COUNT_" + id;
    }

    @Nullable
    public static Message createFromValues(final HashMap<String, String> values) {
        final HashMapCaster map = new HashMapCaster(values);
        // -1 is the fallback value, which the id >= 0 check below rejects.
        final int id = map.getInt("id", -1);
        final String title = map.get("title");
        final String body = map.get("body");
        final String cancel = map.get("cancel_title");
        final String action = map.get("action");
        final String actionTitle = map.get("action_title");
        final String ok = map.get("ok_title");
        // All six strings must be non-empty before a Message is built. The flags and counters read
        // afterwards are not validated.
        if (id >= 0 && !StringUtil.isNullOrEmpty(title) && !StringUtil.isNullOrEmpty(body)
          && !StringUtil.isNullOrEmpty(cancel) && !StringUtil.isNullOrEmpty(action)
          && !StringUtil.isNullOrEmpty(actionTitle) && !StringUtil.isNullOrEmpty(ok)) {
            return new Message(id,
              map.getBool("sticky"), map.getInt("show_on_view"), map.getBool("is_url"),
              map.getBool("mandatory"), map.getBool("upgrade"), map.getInt("max_views"),
              title, body, cancel, action, actionTitle, ok);
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        final Message message = (Message) o;

        if (id != message.id) {return false;}
        if (sticky != message.sticky) {return false;}
        if (showOnView != message.showOnView) {return false;}
        if (isUrl != message.isUrl) {return false;}
        if (mandatory != message.mandatory) {return false;}
        if (upgrade != message.upgrade) {return false;}
        if (maxViews != message.maxViews) {return false;}
        if (!title.equals(message.title)) {return false;}
        if (!body.equals(message.body)) {return false;}
        if (!cancelTitle.equals(message.cancelTitle)) {return false;}
        if (!action.equals(message.action)) {return false;}
        if (!actionTitle.equals(message.actionTitle)) {return false;}
        return okTitle.equals(message.okTitle);
    }

    /**
     * Is this message eligible to be shown again
     *
     * @param timesShown   The times this message has been shown to the user
     * @param timesSkipped The times this message has been skipped
     * @return If this message should be shown based on the times shown and skipped
     */
    public boolean shouldBeShown(final int timesShown, final int timesSkipped) {
        // A sticky message ignores both counts and is always eligible.
        if (sticky) {
            return true;
        }
        // A message must first be skipped at least showOnView times, then stays eligible until it
        // has been shown maxViews times. With showOnView 2 and maxViews 3, a skip count of 1 gives
        // false. Skip count 2 with 0 shows gives true, and 3 shows gives false. A maxViews of 0
        // means a non-sticky message is never shown.
        if (timesSkipped < showOnView) {
            return false;
        }
        if (timesShown >= maxViews) {
            return false;
        }
        return true;
    }
}
