/*
 * Builds a Volley POST for each Action. The common device and app values, the current session and
 * advertising ids, and the action's own params are merged into one form. Endpoint URLs are built
 * once from the scheme and host, then can be replaced through setEndpointUrl. The inner
 * ActionRequest parses the body on Volley's thread under the shared parser's lock, records the
 * action and elapsed time on the Response, and on delivery runs the handler collection before the
 * caller's listener.
 */
package com.zalvebex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.mopub.volley.AuthFailureError;
import com.mopub.volley.DefaultRetryPolicy;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.ParseError;
import com.mopub.volley.Request;
import com.mopub.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the request of each action with the values every request carries, and hands the answer
 * to the ResponseParser and then to the ResponseHandlerCollection before the action's listener.
 */
public class RequestBuilder {
    private static final String TAG = "RequestBuilder";
    /**
     * Timeout of one attempt; with a retry count of 0 in createRequest, a request that times out
     * is not tried again.
     */
    private static final int REQUEST_TIMEOUT_MS = 15000;

    /**
     * Points every endpoint at another host, e.g. "127.0.0.1:8080" for a server on this machine.
     */
    public static final String SERVER_PROPERTY = "zalvebex.server";

    /**
     * The host of the chosen Server is used only when the SERVER_PROPERTY system property is
     * unset.
     */
    public enum Server {
        Production("api.zalvebex.com"),
        Staging("staging-api.zalvebex.com");

        final String host;

        Server(String host) {
            this.host = host;
        }
    }

    private final String mApiKey;
    private final String mGameVersion;
    /**
     * Can change after construction through setAdvertisingId; each request reads whatever value it
     * holds when it is built.
     */
    @Nullable private String mAdvertisingId;
    @Nullable private final String mMacAddress;
    private final String mDeviceIdentifier;
    private final boolean mTrackingEnabled;
    private final String mSdkVersion;
    private final String mApiVersion;
    private final String mPlatform;
    @Nullable private final String mUserAgent;
    @NonNull private final ResponseParser mResponseParser;
    @NonNull private final ResponseHandlerCollection mResponseHandlers;
    /**
     * The constructor fills an entry for every Endpoint, so a lookup by an action's endpoint finds
     * a URL.
     */
    private final EnumMap<Endpoint, String> mEndpointUrls = new EnumMap<>(Endpoint.class);
    /**
     * Volatile so a session id stored on one thread is seen by requests built on another.
     */
    @Nullable private volatile String mSessionID;

    public RequestBuilder(String apiKey, String gameVersion, @Nullable String advertisingId,
                          @Nullable String macAddress, String deviceIdentifier, boolean trackingEnabled,
                          String sdkVersion, String apiVersion, String platform, @Nullable String userAgent,
                          String urlScheme, @NonNull Server server, @NonNull ResponseParser responseParser,
                          @NonNull ResponseHandlerCollection responseHandlers) {
        mApiKey = apiKey;
        mGameVersion = gameVersion;
        mAdvertisingId = advertisingId;
        mMacAddress = macAddress;
        mDeviceIdentifier = deviceIdentifier;
        mTrackingEnabled = trackingEnabled;
        mSdkVersion = sdkVersion;
        mApiVersion = apiVersion;
        mPlatform = platform;
        mUserAgent = userAgent;
        mResponseParser = responseParser;
        mResponseHandlers = responseHandlers;

        String host = System.getProperty(SERVER_PROPERTY, server.host);
        for (Endpoint endpoint : Endpoint.values()) {
            mEndpointUrls.put(endpoint, urlScheme + "://" + host + "/" + endpoint.name);
        }
    }

    @Nullable
    public String getSessionID() {
        return mSessionID;
    }

    public void setSessionID(@Nullable String sessionID) {
        mSessionID = sessionID;
    }

    public void setAdvertisingId(@Nullable String advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Replaces the whole URL, not only the host. It is synchronized with getEndpointUrl because
     * EnumMap is not thread safe, and requests already built keep the URL they were given.
     */
    public synchronized void setEndpointUrl(@NonNull Endpoint endpoint, @NonNull String url) {
        FuseLog.d(TAG, "Endpoint " + endpoint.name + " -> " + url);
        mEndpointUrls.put(endpoint, url);
    }

    private synchronized String getEndpointUrl(@NonNull Endpoint endpoint) {
        return mEndpointUrls.get(endpoint);
    }

    /**
     * The request of an action: a POST of its values and the common ones to the action's endpoint.
     */
    @NonNull
    public Request<Response> createRequest(@NonNull Action action,
                                           @NonNull com.mopub.volley.Response.Listener<Response> listener,
                                           @NonNull com.mopub.volley.Response.ErrorListener errorListener) {
        // A LinkedHashMap keeps insertion order, so "a" comes first in the form, then the common
        // values, then the action's own.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(action.actionType.value()));
        putIfSet(params, "app_id", mApiKey);
        putIfSet(params, "session_id", mSessionID);
        putIfSet(params, "device_id", mDeviceIdentifier);
        putIfSet(params, "ad_id", mAdvertisingId);
        putIfSet(params, "mac", mMacAddress);
        putIfSet(params, "game_ver", mGameVersion);
        putIfSet(params, "sdk_ver", mSdkVersion);
        putIfSet(params, "api_ver", mApiVersion);
        putIfSet(params, "platform", mPlatform);
        // Always sent, using the same "1"/"0" form that Action.put uses for Booleans.
        params.put("tracking", mTrackingEnabled ? "1" : "0");
        // Added last, so an action key with the same name as a common one, such as session_id,
        // overrides the common value.
        params.putAll(action.params);

        ActionRequest request = new ActionRequest(getEndpointUrl(action.actionType.endpoint), action, params, listener, errorListener);
        // Zero retries with the 15 s timeout: one attempt, then the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each answer comes from the server, never from Volley's cache.
        request.setShouldCache(false);
        return request;
    }

    /**
     * Only null values are left out; an empty string is still sent as an empty field.
     */
    private static void putIfSet(Map<String, String> params, String key, @Nullable String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    private class ActionRequest extends Request<Response> {
        private final Action mAction;
        private final Map<String, String> mParams;
        private final com.mopub.volley.Response.Listener<Response> mListener;
        /**
         * Taken when the request object is created in createRequest, so requestDuration also
         * counts the time spent waiting in the queue.
         */
        private final long mStartTime = new Date().getTime();

        ActionRequest(String url, Action action, Map<String, String> params,
                      com.mopub.volley.Response.Listener<Response> listener,
                      com.mopub.volley.Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            mAction = action;
            mParams = params;
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<>();
            if (mUserAgent != null) {
                headers.put("User-Agent", mUserAgent);
            }
            return headers;
        }

        @Override
        protected com.mopub.volley.Response<Response> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                // Uses the charset named in the Content-Type header, or UTF-8 when it names none.
                String body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                Response response;
                // The parser's document builder and compiled expressions are not thread safe, and
                // answers are parsed on volley's network threads.
                synchronized (mResponseParser) {
                    response = mResponseParser.parseResponse(body);
                }
                // Each request carries one action, so the list always holds exactly that action.
                response.requestActions = new ArrayList<>();
                response.requestActions.add(mAction);
                // Milliseconds from building the request to parsing its answer, e.g. built at 1000
                // and parsed at 1350 gives 350.
                response.requestDuration = new Date().getTime() - mStartTime;
                // A null cache entry matches setShouldCache(false) above.
                return com.mopub.volley.Response.success(response, null);
            } catch (UnsupportedEncodingException | ResponseParser.ResponseParsingException e) {
                FuseLog.e(TAG, "Could not parse the answer to " + mAction.actionType, e);
                // Wrapping the failure in a ParseError is what lets APIBase report SERVER_ERROR
                // instead of REQUEST_FAILED.
                return com.mopub.volley.Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Response response) {
            // Handlers see the answer before the listener, so any state they update is already in
            // place when the listener runs.
            mResponseHandlers.handle(response);
            mListener.onResponse(response);
        }
    }
}
