/*
 * Sends game-data reads and writes through the API, either for the caller's own account or for a
 * friend's fuse id. Each request that is sent gets a request id, which is returned at once and
 * passed to the listener when the response arrives. If input is rejected, the listener gets
 * BAD_DATA with id -1, -1 is returned, and the counter is left unchanged. Callbacks reach the
 * listener through the manager object handed to the action listener.
 */
package com.zalvebex.gameconfig;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.GameDataListener;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;
import com.zalvebex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDataManager {
    @NonNull
    private final GameDataListener mListener;
    @NonNull
    private final API mApi;

    /**
     * This counter starts at 0 and goes up once for each request actually handed to the API.
     */
    private int gameDataRequestId;

    public GameDataManager(@NonNull final API api, @NonNull final GameDataListener listener){
        mApi=api;
        mListener=listener;
        gameDataRequestId = 0;
    }

    public int getGameData(@Nullable final Account account, @Nullable final String friendFuseID, @Nullable final String key, @Nullable final ArrayList<String> keys) {
        // A non-empty friend id picks the friend path, which skips the account checks, so account
        // may be null there.
        final boolean isFriend = friendFuseID != null && (friendFuseID.length() > 0);
        if (!isFriend) {
            // An own-account request is rejected when the account is missing or its id is empty or
            // "0".
            if (account == null || account.accountId.length() == 0 || account.accountId.equals("0")) {
                mListener.gameDataError(FuseError.BAD_DATA, -1);
                return -1;
            }
        }
        // The id is read before the increment, so the first request gets 0 and the next gets 1.
        final int requestId=gameDataRequestId;
        gameDataRequestId++;

        // Friend requests always use the FUSE_USER type and the friend's id in place of the
        // account's.
        final AccountType type=isFriend? AccountType.FUSE_USER:account.accountType;
        final String accountId=isFriend?friendFuseID: account.accountId;
        final String mainKey=key!=null?key:"";
        // A key list such as ["a","b"] is sent as "a,b", and a null list is sent as "".
        final String subKeys=keys!=null? StringUtil.join(keys,","):"";

        mApi.getGameData(requestId, accountId, type.value(), isFriend, mainKey, subKeys, new Action.ActionListener<GameDataManager>(this) {
            @Override
            public void onActionRequestCompleted(GameDataManager object, Response response) {
                if (response.gameData != null) {
                    // The listener gets the account's id even on friend requests, or "" when no
                    // account was given.
                    object.mListener.gameDataReceived(account != null ? account.accountId : "", response.gameData, requestId);
                } else{
                    // A response that completes without gameData is reported as a server error.
                    object.mListener.gameDataError(FuseError.SERVER_ERROR,requestId);
                }
            }

            @Override
            public void onActionRequestFailed(GameDataManager object, @NonNull FuseError error) {
                object.mListener.gameDataError(error, requestId);
            }
        });
        return requestId;
    }

    public int setGameData(@Nullable final Account account,
                           @Nullable final String friendFuseID,
                           @Nullable final String key,
                           @NonNull final HashMap<String, String> gameData) {
        // Entries with a null or empty key or a null value are dropped without notice, and every
        // kept entry becomes {"k":key,"v":value,"b":"0"}.
        final JSONArray dataPayload = new JSONArray();
        try {
            for (final Map.Entry<String, String> mapEntry : gameData.entrySet()) {
                final JSONObject jsonObject = new JSONObject();
                final String k = mapEntry.getKey();
                final String v = mapEntry.getValue();
                if (!StringUtil.isNullOrEmpty(k) && v != null) {
                    jsonObject.put("k", k);
                    jsonObject.put("v", v);
                    jsonObject.put("b", "0");
                    dataPayload.put(jsonObject);
                }
            }
        } catch (final JSONException e) {
            // The payload is built before the account check, so a JSON failure is reported first
            // and uses no request id.
            mListener.gameDataError(FuseError.BAD_DATA,-1);
            return -1;
        }
        final boolean isFriend = friendFuseID != null && (friendFuseID.length() > 0);
        if (!isFriend) {
            if (account == null || account.accountId.length() == 0 || account.accountId.equals("0")) {
                mListener.gameDataError(FuseError.BAD_DATA, -1);
                return -1;
            }
        }
        final int requestId=gameDataRequestId;
        gameDataRequestId++;

        final AccountType type=isFriend? AccountType.FUSE_USER:account.accountType;
        final String accountId=isFriend?friendFuseID: account.accountId;
        final String mainKey=key!=null?key:"";

        mApi.sendGameData(requestId, accountId, type.value(), isFriend, mainKey, dataPayload, new Action.ActionListener<GameDataManager>(this) {
            @Override
            public void onActionRequestCompleted(GameDataManager object, Response response) {
                // Any completed response counts as an acknowledgement, and its contents are not
                // checked.
                object.mListener.gameDataSetAcknowledged(requestId);
            }

            @Override
            public void onActionRequestFailed(GameDataManager object, @NonNull FuseError error) {
                object.mListener.gameDataError(error, requestId);
            }
        });
        return requestId;
    }
}
