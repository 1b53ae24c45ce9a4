/*
 * Keeps string game settings in a single map that setGameConfig replaces as a whole. getValue
 * reads from it directly, and getAll hands out a copy.
 */
package com.zalvebex.gameconfig;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

public class GameConfigManager {

    private HashMap<String, String> gameConfig;

    public GameConfigManager() {
        this.gameConfig = new HashMap<>();
    }

    public void setGameConfig(final HashMap<String, String> gameConfig) {
        // The caller's map is stored as is, not copied, so later edits to it by the caller show up
        // here.
        this.gameConfig = gameConfig;
    }
    @Nullable
    public String getValue(@NonNull final String key) {
        return gameConfig.get(key);
    }

    @NonNull
    public HashMap<String, String> getAll() {
        return new HashMap<>(gameConfig);
    }

}
