/*
 * Holds the ad adapters keyed by id and routes work to them. createAdAdapters builds adapters
 * through the factory, skipping configs for which it returns null. Each added adapter gets this
 * collection as its expiry listener, so expiry reaches the Listener as a bare adapter id. Zone
 * queries walk the zone waterfall's ordered provider ids and skip ids with no adapter. Parameter
 * updates are routed by id, and getAdapterIdsRequiringContent lists adapters whose
 * fuseAdNeedsNewParameters is true.
 */
package com.zalvebex.ads;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Since we can change what adapters we have during our lifetime, encapsulate all adapter operations
 * in this class.
 *
 */

public class AdAdapterCollection implements AdAdapter.ExpiryListener {
    @NonNull private final AdAdapterFactory mAdAdapterFactory;

    @Nullable Listener mListener;
    private final HashMap<Integer,AdAdapter> mAdAdapters = new HashMap<>();

    /**
     * Suppresses the Android lint hint to use SparseArray for the Integer-keyed map.
     */
    @SuppressLint("UseSparseArrays")
    public AdAdapterCollection(@NonNull AdAdapterFactory adAdapterFactory) {
        mAdAdapterFactory = adAdapterFactory;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * An adapter whose id is already present replaces the earlier one in the map.
     */
    public void addAdAdapter(@NonNull AdAdapter adapter) {
        adapter.setExpiryListener(this);
        mAdAdapters.put(adapter.getID(), adapter);
    }

    public void createAdAdapters(AdAdapterConfig[] adAdapterConfigs) {
        for (AdAdapterConfig adapterConfig: adAdapterConfigs) {
            AdAdapter adapter = mAdAdapterFactory.createAdAdapter(adapterConfig);
            if (adapter != null) {
                addAdAdapter(adapter);
            }
        }
    }

    @Nullable
    public AdAdapter get(int id) {
        return mAdAdapters.get(id);
    }

    /**
     * Returns the live map, not a copy.
     */
    @NonNull
    public HashMap<Integer,AdAdapter> getAll() {
        return mAdAdapters;
    }

    /**
     * Keeps waterfall order: for providers [3, 7, 5] with no adapter 7, the result is adapter 3
     * then adapter 5.
     */
    public AdAdapter[] getAdaptersForZone(AdZone zone) {
        int[] adapterIds = zone.waterfall.getOrderedProviders();

        ArrayList<AdAdapter> adapters = new ArrayList<>();
        for (int adapterId : adapterIds) {
            AdAdapter adapter = get(adapterId);
            if (adapter != null) {
                adapters.add(adapter);
            }
        }
        return adapters.toArray(new AdAdapter[adapters.size()]);
    }


    /**
     * Returns the first adapter in waterfall order that reports an ad for this zone, for example 5
     * when 3 has expired; null when none does or the waterfall is empty.
     */
    @Nullable
    public AdAdapter getTopAvailableAdapterForZone(AdZone zone) {
        int[] adapterIds = zone.waterfall.getOrderedProviders();

        for (int adapterId : adapterIds) {
            AdAdapter adapter = get(adapterId);
            if (adapter != null) {
                if (adapter.isAdAvailable(zone))
                    return adapter;
            }
        }
        return null;
    }

    /**
     * Parameters whose id has no adapter are ignored.
     */
    public void updateAdAdapterParameters(AdAdapterParameters[] adAdapterParameters) {
        for (AdAdapterParameters adAdapterParameter : adAdapterParameters) {
            AdAdapter adAdapter = get(adAdapterParameter.id);
            if (adAdapter != null) {
                adAdapter.updateParameters(adAdapterParameter);
            }
        }
    }

    @NonNull
    public int[] getAdapterIdsRequiringContent() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Walks HashMap values, so the order of the returned ids is not defined; the array is
        // empty when no adapter needs content.
        for (AdAdapter adAdapter : mAdAdapters.values()) {
            if (adAdapter.fuseAdNeedsNewParameters()) {
                ids.add(adAdapter.getID());
            }
        }

        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    // <editor-fold desc="AdAdapter.ExpiryListener">
    @Override
    public void onContentExpired(@NonNull AdAdapter adapter) {
        // When fired by an ExpiryTimer this runs on that timer's background thread, so the
        // listener is called off the main thread.
        if (mListener != null) {
            mListener.onContentExpired(adapter.getID());
        }
    }
    // </editor-fold>

    public static class UnavailableAdAdapterException extends Exception {
        public UnavailableAdAdapterException(String s) {
            super(s);
        }
    }

    public interface Listener {
        void onContentExpired(int adapterId);
    }
}
