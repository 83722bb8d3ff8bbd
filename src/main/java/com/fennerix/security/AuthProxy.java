/*
 * An HTTP Proxy that also carries an enabled flag and proxy credentials, so one object tells its
 * user where the proxy is and whether and how to use it; ProxyUtil builds it from the program
 * settings.
 */
package com.fennerix.security;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * An HTTP proxy with its enabled flag and authentication.
 */
public class AuthProxy extends Proxy {

	private final boolean enabled;
	private final boolean authEnabled;
	private final String user;
	private final String password;

	public AuthProxy(boolean enabled, String host, int port, boolean authEnabled, String user, String password) {
		// The address stays unresolved, so no DNS lookup happens here and getHostString gives back
		// the host as passed.
		super(Type.HTTP, InetSocketAddress.createUnresolved(host, port));
		this.enabled = enabled;
		this.authEnabled = authEnabled;
		this.user = user;
		this.password = password;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public String getHost() {
		return ((InetSocketAddress) address()).getHostString();
	}

	public int getPort() {
		return ((InetSocketAddress) address()).getPort();
	}

	public boolean getAuthEnabled() {
		return authEnabled;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
