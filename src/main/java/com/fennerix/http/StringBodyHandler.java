package com.fennerix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Handler to accumulate and return a body as a String.
 */
public class StringBodyHandler implements HttpBodyHandler, HttpBodyWriter {

	private String charsetName = null;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	/**
	 * Content charset will come from {@link HttpResponseHeaders#getContentCharSet()}.
	 */
	public StringBodyHandler() {
	}

	/**
	 * Specifies the charset to use
	 *
	 * @param charsetName name of the character set
	 */
	public StringBodyHandler(String charsetName) {
		this.charsetName = charsetName;
	}

	@Override
	public HttpBodyWriter apply(HttpResponseHeaders responseHeaders) {
		// A charset given to the constructor wins, and since the name is stored, a second apply
		// keeps the first response's charset. A second apply starts a new body, such as a fallback
		// after a failed first response, so bytes already received are dropped.
		if (charsetName == null)
			charsetName = responseHeaders.getContentCharSet();
		baos.reset();

		return this;
	}

	@Override
	public void write(byte[] bytes, int length) throws IOException {
		// Bytes build up in memory across all writes, and getString can be called more than once.
		baos.write(bytes, 0, length);
	}

	/**
	 * The content of the body as a string.
	 * <p>
	 *
	 * If {@link #StringBodyHandler(String)} was used the String will be generated using the specified charset.<br>
	 * if {@link #StringBodyHandler()} was used then
	 * {@link HttpResponseHeaders#getContentCharSet() response headers} provide the charset name.<br>
	 * If the charset name can't be determined then UTF-8 will be used.
	 *
	 * @return the body string
	 */
	public String getString() {
		Charset charset;
		if (charsetName != null) {
			// An illegal or unsupported name can't give a charset, so UTF-8 is used for it too.
			try {
				charset = Charset.forName(charsetName);
			} catch (IllegalArgumentException e) {
				charset = Charset.forName("UTF-8");
			}
		}
		else {
			charset = Charset.forName("UTF-8");
		}

		return new String(baos.toByteArray(), charset);
	}

}
