package com.fennerix.http;

import java.net.URI;

/**
 * Information about the HTTP request after making the request and parsing the response headers.
 */
public interface HttpRequestInfo {

    /**
     * Get the final URL that was used to generate the response headers. This would reflect the last redirect.
     *
     * @return the final url.
     */
    public URI getFinalUrl();
}
