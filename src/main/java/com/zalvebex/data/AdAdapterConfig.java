/*
 * Holds the settings for one ad adapter. createFromValues parses a short-keyed string map through
 * HashMapCaster into these final fields, and takes the provider-ID map as given. The constructor
 * swaps null version lists and a null provider map for empty ones, so later code can iterate them
 * without checks. getNetworkParams flattens some of the settings, together with a copy of the
 * provider IDs, into one string map. equals and hashCode compare the same fields. Neither includes
 * sdkVersion, baseUrl or vastCacheTimeout, so two configs that differ only in those count as
 * equal.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.fusesdk.BuildConfig;
import com.zalvebex.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object to hold the configuration data for an ad adapter
 */
public class AdAdapterConfig {
    public final int id;
    public final String className;
    public final boolean isEnabled;
    public final boolean isFuseAd;
    public final boolean isLoggingEnabled;
    public final boolean isServerToServer;
    public final boolean isVast;
    public final boolean isVideo;
    public final boolean isRewarded;
    /**
     * Read from the "pl" key, and sent out by getNetworkParams as "shouldPreload".
     */
    public final boolean shouldPreload;
    public final int rotateMode;
    /**
     * Read from "cb_ms" as a long, which is why hashCode folds its two 32-bit halves instead of
     * adding it directly.
     */
    public final long closeButtonDelay;
    public final boolean returnToInterstitial;
    public final int rewardTimer;
    public final int backgroundColor;
    /**
     * Kept as the raw string from "max_size" and passed on as "maxFileSize" without being parsed
     * as a number.
     */
    public final String maxVastFileSize;
    public final boolean shouldValidateSchema;
    public final APIVersion minimumAdapterVersion;
    public final APIVersion maximumAdapterVersion;
    /**
     * Not taken from the server values: createFromValues builds it from the build's version name.
     */
    public final APIVersion sdkVersion;
    /**
     * Never null after construction: a missing list becomes an empty one.
     */
    public final ArrayList<APIVersion> blacklistedAdapterVersions;
    public final ArrayList<APIVersion> blacklistedProviderVersions;
    public final String baseUrl;
    /**
     * Never null after construction, and the constructor stores the caller's map itself rather
     * than a copy.
     */
    public final HashMap<String, String> providerIds;
    public final int timeout;
    public final int mediaType;
    public final int showAdTimeout;
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;
    /**
     * Read from "vast_cache_to" and written back under the same key by getNetworkParams.
     */
    public final int vastCacheTimeout;

    /**
     * Apart from replacing three null collections, the arguments are stored unchanged, with no
     * range or consistency checks.
     */
    public AdAdapterConfig(final int id, final String className, final boolean isEnabled, final boolean isFuseAd, final boolean isLoggingEnabled,
                           final boolean isServerToServer, final boolean isVast, final boolean isVideo, final boolean isRewarded,
                           final boolean shouldPreload, final int rotateMode, final long closeButtonDelay, final boolean returnToInterstitial,
                           final int rewardTimer, final int backgroundColor, final String maxVastFileSize, final boolean shouldValidateSchema,
                           final APIVersion minimumAdapterVersion, final APIVersion maximumAdapterVersion,
                           final ArrayList<APIVersion> blacklistedAdapterVersions,
                           final ArrayList<APIVersion> blacklistedProviderVersions,
                           @Nullable final HashMap<String, String> providerIds, final int timeout,
                           final int mediaType, final int showAdTimeout, final int preloadAdTimeout, final int otherLoadingTimeout,
                           final APIVersion sdkVersion, final String baseUrl, final int vastCacheTimeout) {
        this.id = id;
        this.className = className;
        this.isEnabled = isEnabled;
        this.isFuseAd = isFuseAd;
        this.isLoggingEnabled = isLoggingEnabled;
        this.isServerToServer = isServerToServer;
        this.isVast = isVast;
        this.isVideo = isVideo;
        this.isRewarded = isRewarded;
        this.shouldPreload = shouldPreload;
        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;
        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;
        this.maxVastFileSize = maxVastFileSize;
        this.shouldValidateSchema = shouldValidateSchema;
        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;
        // A non-null list is kept by reference, so changes the caller makes to it later also show
        // up in this config.
        this.blacklistedAdapterVersions = blacklistedAdapterVersions == null ? new ArrayList<APIVersion>(0) : blacklistedAdapterVersions;
        this.blacklistedProviderVersions = blacklistedProviderVersions == null ? new ArrayList<APIVersion>(0) : blacklistedProviderVersions;
        this.providerIds = providerIds == null ? new HashMap<String, String>(0) : providerIds;
        this.timeout = timeout;
        this.mediaType = mediaType;
        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastCacheTimeout = vastCacheTimeout;
    }

    public HashMap<String, String> getNetworkParams() {
        // Copies providerIds so that the puts below never change the config's own map.
        final HashMap<String, String> networkParams = providerIds != null ? new HashMap<>(providerIds) : new HashMap<String, String>();
        // These puts come after the copy, so a provider ID whose key is one of these names is
        // overwritten. For example, a provider entry "timeout"->"5" becomes
        // Integer.toString(timeout).
        networkParams.put("isVideo", isVideo ? "true" : "false");
        networkParams.put("isRewarded", isRewarded ? "true" : "false");
        networkParams.put("shouldPreload", shouldPreload ? "true" : "false");
        networkParams.put("rewardTimer", Integer.toString(rewardTimer));
        networkParams.put("backgroundColor", Integer.toString(backgroundColor));
        networkParams.put("rotateMode", Integer.toString(rotateMode));
        networkParams.put("timeout", Integer.toString(timeout));
        // This calls sdkVersion directly, so it must be non-null; createFromValues always supplies
        // one.
        networkParams.put("fuse_sdk_version", sdkVersion.toString());
        networkParams.put("closeButtonDelay", Long.toString(closeButtonDelay));
        networkParams.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");
        // These two strings are put as they are, so a null field becomes a null value, which
        // HashMap accepts.
        networkParams.put("maxFileSize", maxVastFileSize);
        networkParams.put("baseUrl", baseUrl);
        networkParams.put("vast_cache_to", Integer.toString(vastCacheTimeout));
        return networkParams;
    }

    /**
     * Maps each server key to one constructor argument, for example "s2s" to isServerToServer and
     * "checkad_to" to preloadAdTimeout. How a missing or malformed key is handled is left to
     * HashMapCaster.
     */
    public static AdAdapterConfig createFromValues(final @NonNull HashMap<String, String> values,
                                                   @Nullable final HashMap<String, String> providerIds) {
        final HashMapCaster map = new HashMapCaster(values);
        return new AdAdapterConfig(map.getInt("id"),
                map.get("class"),
                map.getBool("enabled"),
                map.getBool("fusead"),
                map.getBool("log"),
                map.getBool("s2s"),
                map.getBool("vast"),
                map.getBool("video"),
                map.getBool("rewarded"),
                map.getBool("pl"),
                map.getInt("rotate"),
                map.getLong("cb_ms"),
                map.getBool("rti"),
                map.getInt("reward_timer"),
                map.getInt("bgc"),
                map.get("max_size"),
                map.getBool("validate_xml"),
                map.getAPIVersion("min_ver"),
                map.getAPIVersion("max_ver"),
                map.getAPIVersions("abl"),
                map.getAPIVersions("pbl"),
                providerIds,
                map.getInt("timeout"),
                map.getInt("ad_type"),
                map.getInt("showad_to"),
                map.getInt("checkad_to"),
                map.getInt("default_to"),
                new APIVersion(BuildConfig.VERSION_NAME),
                map.get("baseurl"),
                map.getInt("vast_cache_to"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdAdapterConfig that = (AdAdapterConfig) o;

        if (id != that.id) {
            return false;
        }
        if (isEnabled != that.isEnabled) {
            return false;
        }
        if (isFuseAd != that.isFuseAd) {
            return false;
        }
        if (isLoggingEnabled != that.isLoggingEnabled) {
            return false;
        }
        if (isServerToServer != that.isServerToServer) {
            return false;
        }
        if (isVast != that.isVast) {
            return false;
        }
        if (isVideo != that.isVideo) {
            return false;
        }
        if (isRewarded != that.isRewarded) {
            return false;
        }
        if (shouldPreload != that.shouldPreload) {
            return false;
        }
        if (rotateMode != that.rotateMode) {
            return false;
        }
        if (closeButtonDelay != that.closeButtonDelay) {
            return false;
        }
        if (returnToInterstitial != that.returnToInterstitial) {
            return false;
        }
        if (rewardTimer != that.rewardTimer) {
            return false;
        }
        if (backgroundColor != that.backgroundColor) {
            return false;
        }
        if (shouldValidateSchema != that.shouldValidateSchema) {
            return false;
        }
        if (timeout != that.timeout) {
            return false;
        }
        if (mediaType != that.mediaType) {
            return false;
        }
        if (showAdTimeout != that.showAdTimeout) {
            return false;
        }
        if (preloadAdTimeout != that.preloadAdTimeout) {
            return false;
        }
        if (otherLoadingTimeout != that.otherLoadingTimeout) {
            return false;
        }
        // className is dereferenced directly, unlike the null-safe comparisons of the reference
        // fields that follow.
        if (!className.equals(that.className)) {
            return false;
        }
        if (maxVastFileSize != null ? !maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize != null) {
            return false;
        }
        if (minimumAdapterVersion != null ? !minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion != null) {
            return false;
        }
        if (maximumAdapterVersion != null ? !maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion != null) {
            return false;
        }
        // ArrayList.equals compares elements in order, so the same blacklisted versions listed in
        // a different order make two configs unequal.
        if (blacklistedAdapterVersions != null ? !blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions != null) {
            return false;
        }
        if (blacklistedProviderVersions != null ? !blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions != null) {
            return false;
        }
        return providerIds != null ? providerIds.equals(that.providerIds) : that.providerIds == null;

    }

    /**
     * Combines the fields with the usual multiply-by-31 chain, in an order that matches the fields
     * equals checks, so equal configs hash equally.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + className.hashCode();
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // XORs the high and low 32 bits into one int, the same result as Long.hashCode. A delay of
        // 1500 ms has a zero high half and contributes 1500.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        return result;
    }

    @Override
    public String toString() {
        // Like equals, this leaves out sdkVersion, baseUrl and vastCacheTimeout.
        return "AdAdapterConfig{" + "id=" + id + ", className='" + className + '\'' + ", isEnabled=" + isEnabled + ", isFuseAd=" + isFuseAd +
                ", isLoggingEnabled=" + isLoggingEnabled + ", isServerToServer=" + isServerToServer + ", isVast=" + isVast + ", isVideo=" +
                isVideo + ", isRewarded=" + isRewarded + ", shouldPreload=" + shouldPreload + ", rotateMode=" + rotateMode +
                ", closeButtonDelay=" + closeButtonDelay + ", returnToInterstitial=" + returnToInterstitial + ", rewardTimer=" + rewardTimer +
                ", backgroundColor=" + backgroundColor + ", maxVastFileSize='" + maxVastFileSize + '\'' + ", shouldValidateSchema=" +
                shouldValidateSchema + ", minimumAdapterVersion=" + minimumAdapterVersion + ", maximumAdapterVersion=" +
                maximumAdapterVersion + ", blacklistedAdapterVersions=" + blacklistedAdapterVersions + ", blacklistedProviderVersions=" +
                blacklistedProviderVersions + ", providerIds=" + providerIds + ", timeout=" + timeout + ", mediaType=" + mediaType +
                ", showAdTimeout=" + showAdTimeout + ", preloadAdTimeout=" + preloadAdTimeout + ", otherLoadingTimeout=" + otherLoadingTimeout +
                '}';
    }
}
