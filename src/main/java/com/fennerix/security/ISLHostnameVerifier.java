package com.fennerix.security;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Checks that the TLS server's certificate names the host that was asked for.
 */
@SuppressWarnings("deprecation")
public class ISLHostnameVerifier extends AbstractVerifier {

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		verify(host, cns, subjectAlts, true);
	}
}
