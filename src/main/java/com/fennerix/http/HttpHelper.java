package com.fennerix.http;

import com.fennerix.http.impl.HttpRequestServiceImpl;

/**
 * Convenience helper to get direct HTTP access.
 */
public class HttpHelper {

    /**
     * Get an HTTP service that performs direct http requests without relay.
     *
     * @return the HttpRequestService
     */
    public static HttpRequestService newDirectHttpService() {
        // Each call builds a new service instance, so nothing is cached or shared between callers
        // here.
        return new HttpRequestServiceImpl();
    }

}
