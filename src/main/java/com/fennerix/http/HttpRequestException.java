/*
 * Checked exception raised when an HTTP request fails, holding a message and, optionally, its
 * cause.
 */
package com.fennerix.http;

/**
 * Exception for failed HTTP requests.
 */
public class HttpRequestException extends Exception {

	private static final long serialVersionUID = -1826045985422632274L;

	public HttpRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpRequestException(String message) {
		super(message);
	}
}
