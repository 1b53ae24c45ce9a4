/*
 * Stores a non-empty game configuration from a response in the config manager, then tells the SDK
 * listener that a configuration was received.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.gameconfig.GameConfigManager;

public class GameConfigHandler implements ResponseHandler {
    @NonNull private final GameConfigManager mGameConfigManager;
    private final FuseSDKListener mListener;

    public GameConfigHandler(@NonNull GameConfigManager gameConfigManager, @NonNull FuseSDKListener listener) {
        mGameConfigManager = gameConfigManager;
        mListener = listener;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.gameConfig == null) {
            return false;
        } else {
            // An empty map returns false without calling setGameConfig, so a previously stored
            // configuration is kept.
            if (response.gameConfig.size() > 0) {
                mGameConfigManager.setGameConfig(response.gameConfig);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // Nothing here checks the response, so the listener is notified whenever this method runs,
        // including after an empty configuration.
        mListener.gameConfigurationReceived();
    }
}
