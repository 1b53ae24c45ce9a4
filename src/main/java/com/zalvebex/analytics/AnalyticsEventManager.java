/*
 * Forwards the game's analytics calls to the API: purchases, virtual goods and custom events with
 * optional parameters. The registerEvent overloads reject invalid input with FuseError.BAD_DATA
 * and make no API call in that case. Accepted calls return FuseError.NONE at once, without waiting
 * for the request. Only the in-app purchase call passes a callback; it reports the server's
 * verification result, or -1, to the listener.
 */
package com.zalvebex.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventManager {

    private static final String TAG = "AnalyticsEventManager";

    @NonNull private final API mApi;
    @NonNull private final FuseSDKListener mListener;

    public AnalyticsEventManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    public void registerInAppPurchase(@NonNull VerifiedPurchase purchase, float price,
                                      @NonNull String currency, int playNumber) {
        mApi.registerInAppPurchase(purchase.productId, purchase.orderId, purchase.developerPayload,
                purchase.purchaseState, purchase.purchaseTime, purchase.purchaseToken,
                price, currency, playNumber, new Action.ActionListener<AnalyticsEventManager>(this) {

                    @Override
                    public void onActionRequestCompleted(AnalyticsEventManager context, Response response) {
                        VerifiedPurchase.VerificationResponse verification = response.purchaseVerification;
                        if (verification != null) {
                            mListener.purchaseVerification(verification.verified, verification.transactionId, verification.originalTransactionId);
                        } else {
                            mListener.purchaseVerification(-1, null, null);
                        }
                    }

                    @Override
                    public void onActionRequestFailed(AnalyticsEventManager context, @NonNull FuseError error) {
                        mListener.purchaseVerification(-1, null, null);
                    }
                });
    }

    /**
     * Sent without any validation or callback, so no result reaches the caller or the listener.
     */
    public void registerVirtualGoodsPurchase(int virtualGoodsID, int purchaseAmount, int currencyID) {
        mApi.registerVirtualGoodsPurchase(virtualGoodsID, purchaseAmount, currencyID, null);
    }

    public FuseError registerEvent(@NonNull String event) {
        if (!StringUtil.isNullOrEmpty(event)) {
            mApi.registerEvent(event, null);
            return FuseError.NONE;
        }
        return FuseError.BAD_DATA;
    }

    public FuseError registerEvent(@NonNull String event, @NonNull HashMap<String, String> data) {
        if (StringUtil.isNullOrEmpty(event) || data == null || data.size() == 0) {
            return FuseError.BAD_DATA;
        }
        // Each key/value pair becomes its own event call, so a map of three entries sends three
        // requests under one event name. A pair that the four-argument overload rejects is
        // skipped, and this method still returns NONE.
        for (String key : data.keySet()) {
            registerEvent(event, key, data.get(key), null);
        }
        return FuseError.NONE;
    }

    public FuseError registerEvent(@NonNull String name, @NonNull String paramName,
                                   @NonNull String paramValue,
                                   @Nullable HashMap<String, Number> data) {
        // A null data map is allowed and sends no variables, while an empty map is rejected as
        // BAD_DATA.
        if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(paramName)
                || StringUtil.isNullOrEmpty(paramValue) || (data != null && data.size() == 0)) {
            return FuseError.BAD_DATA;
        }
        mApi.registerEvent(name, paramName, paramValue, mapToJsonObject(data), null);
        return FuseError.NONE;
    }

    @Nullable
    private JSONObject mapToJsonObject(@Nullable HashMap<String, Number> data) {
        // Each value is sent as its string form, so 2.5 becomes "2.5" and a null value becomes "".
        // A JSONException stops the loop, but the partly filled object is still returned.
        if (data == null) { return null; }
        JSONObject json = new JSONObject();
        try {
            for (String key : data.keySet()) {
                Number value = data.get(key);
                String valString = "";
                if (value != null) { valString = value.toString(); }
                json.put(key, valString);
            }
        } catch (JSONException e) {
            FuseLog.e(TAG, "mapToJson JSONException", e);
        }
        return json;
    }

    public FuseError registerEvent(@NonNull String name, @NonNull String paramName,
                                   @NonNull String paramValue, @NonNull String variableName,
                                   @NonNull Number variableValue) {
        if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(paramName)
                || StringUtil.isNullOrEmpty(paramValue)
                || StringUtil.isNullOrEmpty(variableName) || variableValue == null) {
            return FuseError.BAD_DATA;
        }

        // The number is sent as its String.valueOf text; for example, 7 becomes "7" and 2.5
        // becomes "2.5".
        mApi.registerEvent(name, paramName, paramValue, variableName,
                String.valueOf(variableValue), null);
        return FuseError.NONE;
    }

    @Nullable
    public String mapToJsonString(@Nullable HashMap<String,?> params) {
        if (params == null) { return null; }
        // Keys and values are quoted and escaped as JSON strings; a null value becomes "", as in
        // mapToJsonObject.
        StringBuilder jsonBuilder = new StringBuilder("{");
        // For a map holding level=3, the builder produces "{", then "level":"3",, and the trailing
        // comma is then trimmed to give {"level":"3"}.
        for(String key : params.keySet()) {
            Object val = params.get(key);
            jsonBuilder.append(JSONObject.quote(key)).append(":")
                    .append(JSONObject.quote(val != null ? val.toString() : "")).append(",");
        }
        // Only a non-empty map leaves a trailing comma, so an empty map yields "{}".
        if (jsonBuilder.charAt(jsonBuilder.length() - 1) == ',') {
            jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        }
        jsonBuilder.append("}");
        return jsonBuilder.toString();
    }

}
