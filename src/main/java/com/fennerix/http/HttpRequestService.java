package com.fennerix.http;

import java.util.concurrent.Future;

/**
 * The main service to call an abstract http service.
 */
public interface HttpRequestService {

	/**
	 * Execute the http request asynchronously.
	 *
	 * @param httpRequest the http request to make
	 * @param bodyHandler the body handler to receive the body
	 * @return the future of the http response headers
	 * @throws HttpRequestException on error
	 */
	public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest httpRequest, HttpBodyHandler bodyHandler)
	        throws HttpRequestException;
}
