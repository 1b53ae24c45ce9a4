package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;

import java.util.HashMap;

/**
 * The adapter factory's fallback for a network class it cannot make: it never has an ad.
 */
public class UnknownNetwork extends NetworkWrapper {

    @NonNull
    @Override
    public String getName() {
        return "UnknownNetwork";
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters) {
        // Fails at once, so every load still ends with a result for the listener.
        listener.onAdFailedToLoad(AdapterLoadError.PROVIDER_UNRECOGNIZED);
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void displayAd() {
        // Nothing is ever loaded, so every display fails.
        listener.onAdFailedToDisplay();
    }
}
