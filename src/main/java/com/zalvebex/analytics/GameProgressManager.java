/*
 * Sends level and currency progress to the API as resources keyed by a type number: 0 for levels
 * and 1 to 4 for currencies. The play number is only stored and returned.
 */
package com.zalvebex.analytics;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.zalvebex.api.API;

public class GameProgressManager {

    private static final int RESOURCE_TYPE_LEVEL = 0;

    @NonNull private final API mApi;
    private final int mPlayNumber;

    public GameProgressManager(int playNumber, @NonNull API api) {
        mPlayNumber = playNumber;
        mApi = api;
    }

    public void registerLevel(int levelNum) {
        mApi.registerResource(RESOURCE_TYPE_LEVEL, levelNum, null);
    }

    public void registerCurrency(@IntRange(from=1, to=4) int currencyType, int amount) {
        // Types outside 1..4 are dropped silently, which also keeps currencies from reusing the
        // level type 0.
        if (currencyType < 1 || currencyType > 4) {
            return;
        }
        mApi.registerResource(currencyType, amount, null);
    }

    public int getPlayNumber() {
        return mPlayNumber;
    }

}
