package com.zalvebex.api;

import android.support.annotation.NonNull;

/**
 * Acts on the parts of a server answer that it knows.
 */
public interface ResponseHandler {
    /**
     * @return true when the answer had something for this handler; only then is onPostHandle
     * called for it.
     */
    boolean handleResponse(@NonNull Response response);

    /**
     * Called once every handler has handled the answer.
     */
    void onPostHandle(@NonNull Response response);
}
