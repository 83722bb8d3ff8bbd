package com.fennerix.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Applies any received body to the given {@link OutputStream}.
 */
public class OutputStreamBodyHandler implements HttpBodyHandler, HttpBodyWriter {

	private final OutputStream out;

	/**
	 * Write any received body to the given OutputStream;
	 *
	 * @param out the stream to write to
	 */
	public OutputStreamBodyHandler(OutputStream out) {
		this.out = out;
	}

	/* (non-Javadoc)
	 * @see com.fennerix.http.HttpBodyHandler#apply(com.fennerix.http.HttpResponseHeaders)
	 */
	@Override
	public HttpBodyWriter apply(HttpResponseHeaders response) {
		// The body is always accepted whatever the headers say, and the stream is never flushed or
		// closed here, so the caller owns it.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.fennerix.http.HttpBodyWriter#write(byte[], int)
	 */
	@Override
	public void write(byte[] bytes, int length) throws IOException {
		// Only the first length bytes are written, even if the buffer is longer.
		out.write(bytes, 0, length);
	}

}
