package com.fennerix.setting;

/**
 * The program settings. Each setting is a Java system property, given as -Dname=value on the java
 * command line.
 */
public class ProgramSettings {

	/** Which service is tried first: "relay", else direct. */
	public static final String HTTP_PRIMARY = "HTTP_PRIMARY";
	/** Proxy for new HTTP clients, used when PROXY_ENABLED is true. */
	public static final String PROXY_HOST = "PROXY_HOST";
	public static final String PROXY_PORT = "PROXY_PORT";
	public static final String PROXY_ENABLED = "PROXY_ENABLED";
	/** Proxy authentication, with a user written "user" or "domain\\user". */
	public static final String PROXY_AUTH_ENABLED = "PROXY_AUTH_ENABLED";
	public static final String PROXY_USER = "PROXY_USER";
	public static final String PROXY_PASSWORD = "PROXY_PASSWORD";

	private static final ProgramSettings INSTANCE = new ProgramSettings();

	public static ProgramSettings instance() {
		return INSTANCE;
	}

	/**
	 * Get a setting.
	 *
	 * @param name the setting name
	 * @return the value or null when unset
	 */
	public Object get(String name) {
		return System.getProperty(name);
	}
}
