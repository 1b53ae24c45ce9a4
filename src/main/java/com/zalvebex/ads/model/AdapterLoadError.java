package com.zalvebex.ads.model;

/**
 * Why an ad adapter did not load; id is the code reported to the server.
 */
public enum AdapterLoadError {
    /**
     * The codes are explicit, so reordering the constants keeps them. Changing an id changes what
     * the server receives.
     */
    PROVIDER_NO_FILL(0),
    PROVIDER_TIMED_OUT(1),
    PROVIDER_ADAPTER_ERROR(2),
    PROVIDER_UNRECOGNIZED(3),
    INVALID_PARAMETERS(4),
    PROVIDER_NO_ACTIVITY(5),
    PROVIDER_STILL_LOADING(6),
    PROVIDER_LOAD_NOT_STARTED(7);

    public final int id;

    AdapterLoadError(int id) {
        this.id = id;
    }
}
