package com.fennerix.http;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Simple handler to receive a response body {@link HttpBodyHandler#apply(HttpResponseHeaders)}.
 */
public interface HttpBodyWriter {

	/**
	 * Receives chunks of the response body as they arrive.
	 *
	 * @param bytes the content buffer
	 * @param length the number of bytes to apply from the buffer
	 * @throws IOException on error
	 */
	public void write(byte[] bytes, int length)
			throws IOException, CancellationException;

}
