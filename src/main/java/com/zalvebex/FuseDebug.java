/*
 * Exposes the SDK's ad adapters and ad zones to an optional debug server that is loaded by
 * reflection. The constructor registers itself as the static instance and stores both collections.
 * It then tries to create the debug server class with this object as its argument and calls its
 * run method; any failure is logged and construction still finishes. The query methods read the
 * shared collections: provider names, zone keys, waterfall order and a JSON summary of each
 * provider in a zone's waterfall. A session flag is set through setSessionStarted and read through
 * hasSessionStarted.
 */
package com.zalvebex;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.log.FuseLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

public class FuseDebug
{
    private final static String TAG = "FuseDebug";

    /**
     * Holds the most recently constructed FuseDebug; each new constructor call overwrites it.
     */
    private static Object instance = null;
    /**
     * Returns the stored instance only when the argument equals "_"; any other string, including
     * null, returns null because equals is called on the literal.
     */
    public static Object __(String hash) { return "_".equals(hash) ? FuseDebug.instance : null; }

    private boolean mSessionStarted = false;
    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdZoneCollection mAdZoneCollection;

    @Nullable
    private Object fuseServerInstance = null;

    public FuseDebug(@NonNull AdAdapterCollection adAdapterCollection, @NonNull AdZoneCollection adZoneCollection)
    {
        // Set before the debug server is created, so the server can already reach this object
        // through __ while run executes.
        FuseDebug.instance = this;
        mAdAdapterCollection = adAdapterCollection;
        mAdZoneCollection = adZoneCollection;
        try
        {
            // A ClassNotFoundException here means the debug server class is not packaged, and it
            // is logged only at verbose level.
            Class<?> fuseServer = Class.forName("com.zalvebex.debug.fusesdk.FuseServer");
            Constructor<?> fuseServerConstructor = fuseServer.getConstructor(FuseDebug.class);
            Method run = fuseServer.getMethod("run");
            fuseServerInstance = fuseServerConstructor.newInstance(this);
            // Invoked on the constructing thread, so the constructor does not return until run
            // returns; the final fields are already assigned by then.
            run.invoke(fuseServerInstance);

            FuseLog.v(TAG, "Debug server found and initialized.");
        }
        catch (ClassNotFoundException e)
        {
            FuseLog.v(TAG, "No debug class found. We are likely in production.");
        }
        catch (java.lang.InstantiationException e)
        {
            FuseLog.e(TAG, "InstantiationException: Couldn't instantiate debug class.", e);
        }
        catch (IllegalAccessException e)
        {
            FuseLog.e(TAG, "IllegalAccessException: Couldn't access debug class constructor or run() method.", e);
        }
        catch (NoSuchMethodException e)
        {
            FuseLog.e(TAG, "NoSuchMethodException: Couldn't find run() method in the debug class.", e);
        }
        catch (InvocationTargetException e)
        {
            FuseLog.e(TAG, "InvocationTargetException: Invoking run() method in the debug class threw an exception.", e);
        }
        catch (Exception e)
        {
            FuseLog.e(TAG, "Unexpected exception while instantiating debug functionality.", e);
        }
    }

    @NonNull
    public Map<Integer, String> getProviders()
    {
        HashMap<Integer, AdAdapter> adapters = mAdAdapterCollection.getAll();
        // Sized to the adapter count and keyed by the same adapter ids, so two adapters give two
        // id-to-name entries.
        Map<Integer, String> providers = new HashMap<>(adapters.size());

        for(Integer adapterId : adapters.keySet())
        {
            providers.put(adapterId, adapters.get(adapterId).getName());
        }

        return providers;
    }

    public boolean hasSessionStarted()
    {
        return this.mSessionStarted;
    }

    @NonNull
    public String[] getAdZones()
    {
        // Copies the zone keys into a new array, which is empty when no zones exist.
        return this.mAdZoneCollection.getAll().keySet().toArray(new String[0]);
    }

    @NonNull
    public int[] getWaterfall(String adZone)
    {
        return this.mAdZoneCollection.get(adZone).waterfall.getOrderedProviders();
    }

    @NonNull
    public String getProvidersInWaterfall(String adZone)
    {
        HashMap<Integer, AdAdapter> adapters = this.mAdAdapterCollection.getAll();

        try
        {
            JSONStringer json = new JSONStringer();

            // Produces the shape {"zone":[{provider fields},...]}, with one object per provider id
            // in waterfall order.
            json.object().key(adZone).array();

            for(Integer id : this.mAdZoneCollection.get(adZone).waterfall.getOrderedProviders())
            {
                AdAdapter provider = adapters.get(id);
                HashMap<String,String> configurations = provider.getParameters();

                json.object();
                json.key("id").value(provider.getID());
                json.key("name").value(provider.getName());
                json.key("sdkVersion").value("1.2.3.4");
                json.key("adapterVersion").value("7.8.9.0");
                json.key("isAvailable").value(provider.isAdAvailable(mAdZoneCollection.get(adZone)));
                // Flags are string comparisons: "true" for most keys, but "1" for mraid and vast.
                json.key("shouldPreload").value(configurations.get("shouldPreload").equals("true"));
                json.key("shouldValidateSchema").value(configurations.get("shouldValidateSchema").equals("true"));
                json.key("isMraid").value(configurations.get("mraid").equals("1"));
                json.key("isRewarded").value(configurations.get("isRewarded").equals("true"));
                json.key("isVast").value(configurations.get("vast").equals("1"));
                json.key("isVideo").value(configurations.get("isVideo").equals("true"));
                json.key("timeout").value(configurations.get("timeout"));
                json.key("otherLoadingTimeout").value(provider.getTimeoutForLoadReason(LoadReason.Other));
                json.key("preloadAdTimeout").value(provider.getTimeoutForLoadReason(LoadReason.Preload));
                json.key("rewardTimer").value(configurations.get("rewardTimer"));
                json.key("showAdTimeout").value(provider.getTimeoutForLoadReason(LoadReason.Show));
                json.endObject();
            }
            json.endArray().endObject();

            return json.toString();
        }
        catch( Exception e )
        {
            // Any exception thrown while building the JSON returns an empty object instead of
            // partial output.
            return "{}";
        }
    }

    /**
     * The flag only moves from false to true; nothing here resets it.
     */
    public void setSessionStarted()
    {
        this.mSessionStarted = true;
    }
}
