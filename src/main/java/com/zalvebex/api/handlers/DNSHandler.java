/*
 * For every known Endpoint, looks up its name in the response's DNS entries and points the request
 * builder at the given URL.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Endpoint;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Updates the DNS endpoints from the response
 */
public class DNSHandler implements ResponseHandler {
    @NonNull private final RequestBuilder mRequestBuilder;

    public DNSHandler(@NonNull RequestBuilder requestBuilder){
        mRequestBuilder = requestBuilder;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        if (response.dnsEntries != null){
            // Endpoints with no entry keep their current URL, and entries whose key matches no
            // endpoint name are ignored; the result is true whenever the map exists, even if
            // nothing matched.
            for(Endpoint endpoint:Endpoint.values()){
                String url = response.dnsEntries.get(endpoint.name);
                if (url != null){
                    mRequestBuilder.setEndpointUrl(endpoint, url);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
