package com.fennerix.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * One-time TLS set-up.
 */
public class ISLSecurity {

	/**
	 * Make TLS ready: the JVM builds its default TLS context once, and a broken security set-up
	 * fails here.
	 *
	 * @throws GeneralSecurityException on error
	 */
	public static void init() throws GeneralSecurityException {
		SSLContext.getDefault();
	}
}
