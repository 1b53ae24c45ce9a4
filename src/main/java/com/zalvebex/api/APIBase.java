/*
 * Turns Actions into queued network requests and reports each outcome to the action's listener.
 * send checks the ActionBlocker first and then connectivity. Either check can end the call early
 * with a failure that is posted through mHandler. Otherwise send may add an opt_out value and
 * queues the request that RequestBuilder builds, whose success and error callbacks reach the
 * listener. ActionBlocker is shared between setActionEnabled and send and guards its set with its
 * own lock.
 */
package com.zalvebex.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.analytics.UserInfoManager;
import com.zalvebex.log.FuseLog;
import com.mopub.volley.ParseError;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.VolleyError;

import java.util.HashSet;

/**
 * Sends actions to the server and tells their listeners the outcome on the main thread: the
 * parsed answer, or BLOCKED for an action the server disabled, NOT_CONNECTED without a network,
 * SERVER_ERROR for an answer that does not parse and REQUEST_FAILED for any other failure.
 */
public class APIBase {
    private static final String TAG = "FuseAPI";

    @NonNull private final Context mContext;
    @NonNull private final RequestQueue mRequestQueue;
    @NonNull private final RequestBuilder mRequestBuilder;
    @NonNull private final Handler mHandler;
    @NonNull private final ActionBlocker mActionBlocker;
    /**
     * Stays null until setUserInfoManager is called, and while it is null send adds no opt_out
     * value.
     */
    @Nullable private UserInfoManager mUserInfoManager;

    public APIBase(@NonNull Context context, @NonNull RequestQueue requestQueue,
                   @NonNull RequestBuilder requestBuilder, @NonNull Handler handler,
                   @NonNull ActionBlocker actionBlocker) {
        // Keeping the application context rather than the one passed in means this object does not
        // hold a shorter-lived context; it is only used for the connectivity lookup.
        mContext = context.getApplicationContext();
        mRequestQueue = requestQueue;
        mRequestBuilder = requestBuilder;
        mHandler = handler;
        mActionBlocker = actionBlocker;
    }

    /**
     * A null type is ignored. Disabling a type makes every later send of it fail with BLOCKED
     * without building a request.
     */
    public void setActionEnabled(@Nullable ActionType actionType, boolean enabled) {
        mActionBlocker.setActionEnabled(actionType, enabled);
    }

    /**
     * The user's opt out is sent with every action.
     */
    public void setUserInfoManager(@NonNull UserInfoManager userInfoManager) {
        mUserInfoManager = userInfoManager;
    }

    /**
     * The blocked check comes before the connectivity check, so a disabled action reports BLOCKED
     * even when offline. Early failures go through fail, which posts to mHandler, so the listener
     * is never called before send returns.
     */
    protected void send(@NonNull final Action action, @Nullable final Action.ActionListener<?> listener) {
        if (mActionBlocker.isBlocked(action.actionType)) {
            FuseLog.d(TAG, "Blocked action: " + action.actionType);
            fail(listener, FuseError.BLOCKED);
            return;
        }
        if (!isConnected()) {
            fail(listener, FuseError.NOT_CONNECTED);
            return;
        }
        // A value the caller already put under opt_out wins. Otherwise the manager's current value
        // is written into action.params, which changes the Action passed in.
        if (mUserInfoManager != null && !action.params.containsKey("opt_out")) {
            action.put("opt_out", mUserInfoManager.getOptOut());
        }
        // RequestBuilder's request runs the ResponseHandlerCollection on the answer before this
        // success callback reaches the listener.
        mRequestQueue.add(mRequestBuilder.createRequest(action,
                new com.mopub.volley.Response.Listener<Response>() {
                    @Override
                    public void onResponse(Response response) {
                        if (listener != null) {
                            listener.completed(response);
                        }
                    }
                },
                new com.mopub.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FuseLog.w(TAG, "Action " + action.actionType + " failed", error);
                        if (listener != null) {
                            // A ParseError comes from the request's parseNetworkResponse when the
                            // body cannot be decoded or parsed. Every other VolleyError, such as a
                            // timeout or an HTTP error status, becomes REQUEST_FAILED.
                            listener.failed(error instanceof ParseError ? FuseError.SERVER_ERROR : FuseError.REQUEST_FAILED);
                        }
                    }
                }));
    }

    /**
     * With no listener there is nothing to tell, so nothing is posted.
     */
    private void fail(@Nullable final Action.ActionListener<?> listener, @NonNull final FuseError error) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.failed(error);
            }
        });
    }

    /**
     * Returns false when there is no active network, or when the active one is not connected.
     */
    private boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (SecurityException e) {
            // Without the network state permission the request is tried anyway.
            return true;
        }
    }

    /**
     * Keeps the actions the server has disabled.
     */
    public static class ActionBlocker {
        /**
         * Holds only the types turned off; a type never passed to setActionEnabled counts as
         * enabled.
         */
        private final HashSet<ActionType> mBlocked = new HashSet<>();

        /**
         * Both methods synchronize on the blocker, so calls from different threads see a
         * consistent set. Repeating the same call leaves the set unchanged.
         */
        public synchronized void setActionEnabled(@Nullable ActionType actionType, boolean enabled) {
            if (actionType == null) {
                return;
            }
            if (enabled) {
                mBlocked.remove(actionType);
            } else {
                mBlocked.add(actionType);
            }
        }

        public synchronized boolean isBlocked(@NonNull ActionType actionType) {
            return mBlocked.contains(actionType);
        }
    }
}
