package com.zalvebex.mraid;

/**
 * Receives the native feature requests of an MRAID ad. The library uses no native features, so
 * nothing is called on it.
 */
public interface MRAIDNativeFeatureListener {
}
