/*
 * Immutable value that carries the target fuse id, the action id and the error of a failed friend
 * action. equals compares the two strings by content and the error by reference, and hashCode
 * combines the same three fields with the usual multiply-by-31 pattern, so equal objects hash
 * alike.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;

/**
* This is a wrapper class intended for sending meaningful data back when an error occurs while attempting to send a friend action.
*/
public class FriendActionError {

    @NonNull
    public final String fuseId;

    @NonNull
    public final String actionId;

    @NonNull
    public final FuseError error;

    public FriendActionError(@NonNull final String fuseId,@NonNull final String actionId, @NonNull final FuseError error) {
        this.fuseId = fuseId;
        this.actionId = actionId;
        this.error = error;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FriendActionError that = (FriendActionError) o;

        if (!fuseId.equals(that.fuseId)) {
            return false;
        }
        if (!actionId.equals(that.actionId)) {
            return false;
        }
        // Errors must be the same object to count as equal.
        return error == that.error;

    }

    @Override
    public int hashCode() {
        int result = fuseId.hashCode();
        result = 31 * result + actionId.hashCode();
        // The error's own hash is used, and it matches the reference check in equals because
        // identical objects give the same hash.
        result = 31 * result + error.hashCode();
        return result;
    }
}
