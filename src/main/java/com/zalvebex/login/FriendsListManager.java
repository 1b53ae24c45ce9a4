/*
 * Keeps a cached friends list and forwards friend requests for an account to the API, reporting
 * each outcome asynchronously through the shared FuseSDKListener. Every request method first
 * checks its inputs: those that report results answer a null account, or a null ID where one is
 * taken, with FuseError.INVALID_REQUEST, and only then pass the account's ID and type value to the
 * matching API call. A refresh replaces the cached list only on a successful response, so the
 * cache keeps its last good value after a failure. The add, remove, accept, reject and migrate
 * calls share one result rule: an error is reported only when the response carries a per-friend
 * error for the requested ID.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.player.Player;

import java.util.ArrayList;

public class FriendsListManager {
    @NonNull
    private final API mApi;
    @NonNull
    private final FuseSDKListener mListener;
    /**
     * Null until the first successful refresh or setFriends call; getFriendsList hands out copies
     * of it, while setFriends stores the given list itself.
     */
    @Nullable
    private ArrayList<Player> mFriends;

    public FriendsListManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    /**
     * A null account is answered at once with INVALID_REQUEST and no request is made; otherwise
     * the outcome arrives later through friendsListUpdated or friendsListError.
     */
    public void updateFriendsList(@Nullable Account account) {
        if (account == null) {
            mListener.friendsListError(FuseError.INVALID_REQUEST);
            return;
        }
        // The manager is handed to the listener, and the callback updates the instance it receives
        // as its first argument.
        mApi.getUpdatedFriendsList(account.accountId, account.accountType.value(), new Action.ActionListener<FriendsListManager>(this) {

            @Override
            public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                // A GET_FRIENDS_LIST entry in the error map takes priority over any friends data
                // in the same response, so the cache stays unchanged.
                if (response.errors != null && response.errors.containsKey(ActionType.GET_FRIENDS_LIST)) {
                    mListener.friendsListError(response.errors.get(ActionType.GET_FRIENDS_LIST));
                }
                else if (response.friends == null) {
                    // A response with neither that error nor a friends list is treated as a server
                    // fault rather than as an empty list.
                    mListener.friendsListError(FuseError.SERVER_ERROR);
                }
                else {
                    // The cache is replaced before notifying, and the listener gets a copy, so
                    // changes it makes to that list do not reach the cache.
                    friendsListManager.setFriends(response.friends);
                    mListener.friendsListUpdated(friendsListManager.getFriendsList());
                }

            }

            @Override
            public void onActionRequestFailed(FriendsListManager friendsListManager, @NonNull FuseError error) {
                mListener.friendsListError(error);
            }
        });
    }

    /**
     * Returns a fresh ArrayList holding the same Player objects, or null before any list has been
     * loaded; the players themselves are shared with the cache.
     */
    @Nullable
    public ArrayList<Player> getFriendsList() {
        return mFriends != null ? new ArrayList<>(mFriends) : null;
    }

    /**
     * Stores the reference as given, so later changes the caller makes to that list show through
     * in getFriendsList; passing null returns the cache to the unloaded state.
     */
    public void setFriends(ArrayList<Player> friends) {
        mFriends = friends;
    }

    /**
     * A null friendID fails the check as INVALID_REQUEST, so friendAdded can receive a null ID in
     * that case.
     */
    public void addFriend(@Nullable Account account, @NonNull final String friendID) {
        if (account == null || friendID == null) {
            mListener.friendAdded(friendID, FuseError.INVALID_REQUEST);
            return;
        }
        // friendID is final because the callback below matches response errors against it.
        mApi.addFriend(account.accountId, account.accountType.value(), friendID, new Action.ActionListener<FriendsListManager>(this)  {
            @Override
            public void onActionRequestCompleted(FriendsListManager context, Response response) {
                // Only the first per-friend error whose fuseId equals friendID is reported; errors
                // for other IDs are ignored. For example, with errors for "a" and "b" and friendID
                // "b", friendAdded gets the error for "b", while with only an error for "c" it
                // gets FuseError.NONE.
                if (response.friendActionErrors != null) {
                    for (FriendActionError friendActionError : response.friendActionErrors) {
                        if (friendActionError.fuseId.equals(friendID)) {
                            mListener.friendAdded(friendID, friendActionError.error);
                            return;
                        }
                    }
                }
                // Reached when the error list is null or has no entry for this friend, which
                // counts as success.
                mListener.friendAdded(friendID, FuseError.NONE);
            }

            @Override
            public void onActionRequestFailed(FriendsListManager context, @NonNull FuseError error) {
                // A request-level failure is reported through the same callback as a per-friend
                // error, so the listener gets one result per request.
                mListener.friendAdded(friendID, error);
            }
        });
    }

    /**
     * Follows the same validate, request and match-by-ID steps as addFriend, reporting through
     * friendRemoved.
     */
    public void removeFriend(@Nullable Account account, @NonNull final String friendID) {
        if (account == null || friendID == null) {
            mListener.friendRemoved(friendID, FuseError.INVALID_REQUEST);
            return;
        }
        mApi.removeFriend(account.accountId, account.accountType.value(), friendID, new Action.ActionListener<FriendsListManager>(this)  {
            @Override
            public void onActionRequestCompleted(FriendsListManager context, Response response) {
                if (response.friendActionErrors != null) {
                    for (FriendActionError friendActionError : response.friendActionErrors) {
                        if (friendActionError.fuseId.equals(friendID)) {
                            mListener.friendRemoved(friendID, friendActionError.error);
                            return;
                        }
                    }
                }
                mListener.friendRemoved(friendID, FuseError.NONE);
            }

            @Override
            public void onActionRequestFailed(FriendsListManager context, @NonNull FuseError error) {
                mListener.friendRemoved(friendID, error);
            }
        });
    }

    /**
     * Same steps as addFriend, reporting through friendAccepted.
     */
    public void acceptFriend(@Nullable Account account, @NonNull final String friendID) {
        if (account == null || friendID == null) {
            mListener.friendAccepted(friendID, FuseError.INVALID_REQUEST);
            return;
        }
        mApi.acceptFriend(account.accountId, account.accountType.value(), friendID, new Action.ActionListener<FriendsListManager>(this)  {
            @Override
            public void onActionRequestCompleted(FriendsListManager context, Response response) {
                if (response.friendActionErrors != null) {
                    for (FriendActionError friendActionError : response.friendActionErrors) {
                        if (friendActionError.fuseId.equals(friendID)) {
                            mListener.friendAccepted(friendID, friendActionError.error);
                            return;
                        }
                    }
                }
                mListener.friendAccepted(friendID, FuseError.NONE);
            }

            @Override
            public void onActionRequestFailed(FriendsListManager context, @NonNull FuseError error) {
                mListener.friendAccepted(friendID, error);
            }
        });
    }

    /**
     * Same steps as addFriend, reporting through friendRejected.
     */
    public void rejectFriend(@Nullable Account account, @NonNull final String friendID) {
        if (account == null || friendID == null) {
            mListener.friendRejected(friendID, FuseError.INVALID_REQUEST);
            return;
        }
        mApi.rejectFriend(account.accountId, account.accountType.value(), friendID, new Action.ActionListener<FriendsListManager>(this)  {
            @Override
            public void onActionRequestCompleted(FriendsListManager context, Response response) {
                if (response.friendActionErrors != null) {
                    for (FriendActionError friendActionError : response.friendActionErrors) {
                        if (friendActionError.fuseId.equals(friendID)) {
                            mListener.friendRejected(friendID, friendActionError.error);
                            return;
                        }
                    }
                }
                mListener.friendRejected(friendID, FuseError.NONE);
            }

            @Override
            public void onActionRequestFailed(FriendsListManager context, @NonNull FuseError error) {
                mListener.friendRejected(friendID, error);
            }
        });
    }

    /**
     * Here the ID matched against per-friend errors is the fuseID argument, which is also the ID
     * passed to the listener.
     */
    public void migrateFriends(@Nullable Account account, @NonNull final String fuseID) {
        if (account == null || fuseID == null) {
            mListener.friendsMigrated(fuseID, FuseError.INVALID_REQUEST);
            return;
        }
        mApi.migrateFriends(account.accountId, account.accountType.value(), fuseID, new Action.ActionListener<FriendsListManager>(this)  {
            @Override
            public void onActionRequestCompleted(FriendsListManager context, Response response) {
                if (response.friendActionErrors != null) {
                    for (FriendActionError friendActionError : response.friendActionErrors) {
                        if (friendActionError.fuseId.equals(fuseID)) {
                            mListener.friendsMigrated(fuseID, friendActionError.error);
                            return;
                        }
                    }
                }
                mListener.friendsMigrated(fuseID, FuseError.NONE);
            }

            @Override
            public void onActionRequestFailed(FriendsListManager context, @NonNull FuseError error) {
                mListener.friendsMigrated(fuseID, error);
            }
        });
    }

    /**
     * Invalid input is dropped without any listener callback, and the API call is given no
     * completion callback, so nothing here reports the outcome to the caller.
     */
    public void sendNotificationToFriend(@Nullable Account account, @NonNull String friendID, @NonNull String message)  {
        if (account == null || friendID == null || message == null) {
            return;
        }
        mApi.sendPushNotificationToFriend(account.accountId, account.accountType.value(), friendID, message, null);
    }

    /**
     * Same behavior as sendNotificationToFriend, addressed to every friend of the account.
     */
    public void sendNotificationToAllFriends(@Nullable Account account, @NonNull String message)  {
        if (account == null || message == null) {
            return;
        }
        mApi.sendPushNotificationToAllFriends(account.accountId, account.accountType.value(), message, null);
    }

}
