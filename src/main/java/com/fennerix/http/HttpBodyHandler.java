package com.fennerix.http;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * The handler that will be used to receive body content from a
 * {@link HttpRequest http request}.
 * 
 * <ul>
 * <li>{@link HttpRequestService#executeHttpRequest(HttpRequest, HttpBodyHandler)}</li>
 * </ul>
 */
public interface HttpBodyHandler {

	/**
	 * Implementations should return a non-null value if they wish to receive
	 * the response body.
	 *
	 * @param responseHeaders headers received from the response
	 * @return the body writer or null
	 * @throws IOException on error
	 * @throws CancellationException if cancelled
	 */
	public HttpBodyWriter apply(HttpResponseHeaders responseHeaders)
			throws IOException, CancellationException;

}
