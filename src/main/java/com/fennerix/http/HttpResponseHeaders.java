package com.fennerix.http;

import java.util.Map;
import java.util.UUID;

/**
 * Metadata response to an {@link HttpRequest http request}.
 * Contents of the body are written to the
 * {@link HttpBodyHandler#apply(HttpResponseHeaders) http body handler}.
 */
public class HttpResponseHeaders {

	private final UUID id;
	private final int statusCode;
	private final String statusLine;
	private final Map<String, Object> headers;
	private final String contentCharSet;

	/**
	 * Describes the content in the body response.
	 * No body content is returned with these headers.
	 *
	 * @param id the ID of the response that matches the request id
	 * @param statusCode the statusCode returned in the response
	 * @param statusLine human readable status. This can be null.
	 * @param headers headers returned from the request other than status info
	 * @param contentCharSet character set of the content or null if not known
	 */
	public HttpResponseHeaders(UUID id, int statusCode, String statusLine, Map<String, Object> headers, String contentCharSet) {
		this.id = id;
		this.statusCode = statusCode;
		this.statusLine = statusLine;
		this.headers = headers;
		this.contentCharSet = contentCharSet;
	}

	/**
	 * The charset of the response content.
	 *
	 * @return the content charset value or null if not known
	 */
	public String getContentCharSet() {
		return contentCharSet;
	}

	public UUID getId() {
		return id;
	}

	public String getContentType() {
		// The lookup uses the exact key "Content-Type", so a differently cased key or a non-String
		// value gives null.
		Object obj = headers != null ? headers.get("Content-Type") : null;
		if (obj instanceof String) {
			return (String) obj;
		}

		return null;
	}

	public Long getContentLength() {
		// A Number or a decimal String is accepted, so "1024" gives 1024, while "abc", " 1024" or
		// a missing header give null.
		Object obj = headers != null ? headers.get("Content-Length") : null;
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		else if (obj instanceof String) {
			try {
				return Long.parseLong((String) obj);
			}
			catch (@SuppressWarnings("unused") NumberFormatException ex) {
				// not transformable to long
			}
		}

		return null;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	@Override
	public String toString() {
		// The status line part is left out when the status line is null.
		return super.toString()
				+ "[" + id				+ "]"
				+ "[" + statusCode		+ "]"
				+ (statusLine != null ? ("[" + statusLine  	+ "]") : "")
				+ "[" + getContentType() + "]"
		;
	}
}
