package com.zalvebex;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Interface for data related callbacks.
 */
public interface GameDataListener {

    /**
     * Called when requested game data is ready for the application to use.
     * @param fuseId            Id of the user the game data belongs to
     * @param gameData          The game data
     * @param requestId         Integer supplied by user to identify the get request
     */
    void gameDataReceived(@NonNull String fuseId, @NonNull HashMap<String, String> gameData, int requestId);

    /**
     * Called when requested game data is not available.
     * @param gameDataError     Error that describes reason for failure
     * @param requestId         Integer supplied by user to identify the get request
     */
    void gameDataError(FuseError gameDataError, int requestId);

    /**
     * Called when submitted game data was acknowledged
     * @param requestId         Integer supplied by user to identify the set request
     */
    void gameDataSetAcknowledged(int requestId);
}
