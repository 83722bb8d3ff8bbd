package com.fennerix.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP request intended to be executed by an http service.
 *
 * @see HttpRequestService
 * @see HttpRequest#GET(String)
 * @see Builder
 */
public class HttpRequest {

    /**
     * Flag to indicate if redirects should be followed.
     */
    public static final String OPTION_FOLLOW_REDIRECTS = "followRedirects";

    /**
     * All fields are final, but headers and body are kept by reference, while options is copied in
     * the constructor.
     */
    private final UUID id;
	private final String httpMethod;
	private final String url;
	private final Map<String, Object> headers;
	private final byte[] body;
	private final Map<String, Object> options;

	/**
	 * Construct an http request from an explicit id.
	 *
	 * @param id the id of the http request usually set by a Builder
	 * @param httpMethod the HTTP method. For example GET
	 * @param url the URL to request
	 * @param headers headers to send with the request
	 * @param body bytes to send in the body of the request
	 */
	public HttpRequest(UUID id, String httpMethod, String url, Map<String, Object> headers, byte[] body) {
	    // This constructor leaves options null, so getFollowRedirects returns null until
	    // followRedirects or options is applied.
	    this(id, httpMethod, url, headers, body, null);
	}

	private HttpRequest(UUID id, String httpMethod, String url,
			Map<String, Object> headers,
			byte[] body,
			Map<String, Object> options) {

	    this.id = id;
		// The method is upper-cased so "get" and "GET" end up equal, and a null method stays null.
		this.httpMethod = httpMethod != null ? httpMethod.toUpperCase() : null;
		this.url = url;
		this.headers = headers;
		this.body = body;
		// Copying keeps later changes to the caller's map out of this request, and null stays null
		// rather than becoming empty.
		this.options = options != null ? new LinkedHashMap<>(options) : null;
	}

	/**
	 * Create a new request from this one that follows or does not follow
	 * redirects depending on the given flag.
	 *
	 * @param followsRedirects whether redirects should be followed
	 * @return the new request
	 */
	public HttpRequest followRedirects(boolean followsRedirects) {
	    // The options are copied so this request stays unchanged, while id, headers and body are
	    // shared with the new request.
	    Map<String, Object> options = (this.options != null)
	            ? new LinkedHashMap<>(this.options)
	            : new LinkedHashMap<>();

	    options.put(OPTION_FOLLOW_REDIRECTS, followsRedirects);

	    return new HttpRequest(this.id, this.httpMethod, this.url, this.headers, this.body, options);
	}

	/**
	 * The bytes to send in the body content, typically for PUT and POST.
	 *
	 * @return the bytes
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * If redirects should be followed.
	 *
	 * @return true if redirects should be followed.
	 */
	public Boolean getFollowRedirects() {
	    // This returns null when the option is unset or is not a Boolean, so callers can tell
	    // "unset" apart from false.
	    Object obj = options != null ? options.get(OPTION_FOLLOW_REDIRECTS) : null;
	    if (obj instanceof Boolean) {
	        return (Boolean) obj;
	    }

	    return null;
	}

	/**
	 * Headers to attach to the request.
	 *
	 * @return the headers
	 */
	public Map<String, Object> getHeaders() {
		return headers;
	}

	/**
	 * Http method such as GET and POST.
	 *
	 * @return the method
	 */
	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * The ID of the HTTP request assigned by the {@link HttpRequest.Builder builder}.
	 *
	 * @return an http request id.
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * Get the options set on this request.
	 *
	 * @return the options map
	 */
	public Map<String, Object> getOptions() {
	    // This is the map held by the request, so changes made through it change this request.
	    return options;
	}

	/**
	 * The URL to connect to for the request.
	 *
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Create a new request from this one using the give options.
	 *
	 * @param options the options to use
	 * @return the options request.
	 */
	public HttpRequest options(Map<String, Object> options) {
	    // The private constructor copies the given map, and passing null clears all options.
	    return new HttpRequest(this.id, this.httpMethod, this.url, this.headers, this.body, options);
	}

	/**
	 * Not suitable for parsing.
	 *
	 * @return a useful string
	 */
	@Override
	public String toString() {
		// Only the body length is printed, or null when there is no body.
		return getClass().getSimpleName()
				+ "["	+ id	+ "]"
				+ "["	+ httpMethod	+ "]"
				+ "["	+ url	+ "]"
				+ "["	+ "body:" + (body != null ? body.length : null) + "]"
				+ "["	+ "options:" + options	+ "]"
		;
	}

	/**
	 * Create a builder for the given method and url.
	 *
	 * @param httpMethod http method. For example GET
	 * @param url the url to request
	 * @return the builder
	 */
	public static Builder create(String httpMethod, String url) {
		return new Builder(httpMethod, url);
	}

	/**
	 * Create a GET builder.
	 *
	 * @param url the url to get.
	 * @return the builder
	 */
	public static Builder GET(String url) {
	    return create("GET", url);
	}

	/**
	 * Creates builder to build {@link HttpRequest}.
	 *
	 * @see #create(String, String)
	 */
	public static class Builder {
		private final String httpMethod;
		private final String url;
		private Map<String, Object> headers = null;
		private Map<String, Object> options = null;
		private byte[] body = null;

		/**
		 * Create a request builder.
		 *
		 * @param httpMethod http method. For example GET
		 * @param url the url to request
		 */
		public Builder(String httpMethod, String url) {
			this.httpMethod = httpMethod;
			this.url = url;

			// Only url is checked, and httpMethod may be null.
			if (url == null)
				throw new IllegalArgumentException("url can not be null");
		}

		/**
		 * Specify that redirect http responses should not be followed.
		 * Request redirect status, 302 is for example, should be returned to
		 * the caller instead of requested automatically by http service.
		 *
		 * @return the builder
		 */
		public Builder noFollowRedirect() {
		    // The map is created lazily so a request built without options keeps options null.
		    if (options == null) {
		        options = new LinkedHashMap<>(1);
		    }
		    options.put(OPTION_FOLLOW_REDIRECTS, false);

		    return this;
		}

		/**
		 * Add a request header to the request.
		 *
		 * @param name the header name
		 * @param value the value of the header to set
		 * @return the builder
		 */
		public Builder header(String name, Object value) {
			// LinkedHashMap keeps headers in insertion order, and a repeated name replaces the
			// earlier value.
			if (headers == null)
				headers = new LinkedHashMap<>();

			headers.put(name, value);

			return this;
		}

		/**
		 * Content to place in the body of the request. Used typically with POST and PUT requests.
		 *
		 * @param body the bytes for the body.
		 * @return the builder
		 */
		public Builder body(byte[] body) {
			this.body = body;
			return this;
		}

		/**
		 * Builds the {@link HttpRequest} instance.
		 *
		 * @return the request
		 */
		public HttpRequest build() {
		    // Every build call gets a fresh random id, so two builds from one builder give
		    // different ids but share the same headers map.
			return new HttpRequest(UUID.randomUUID(), httpMethod, url, headers, body, options);
		}

	}

}
