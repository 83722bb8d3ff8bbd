package com.fennerix.security;

import com.fennerix.setting.ProgramSettings;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Gives the proxy for new HTTP clients.
 */
public class ProxyUtil {

	/**
	 * The proxy from the program settings when they name a proxy host, enabled or not; else the
	 * JVM's proxy from http.proxyHost and http.proxyPort; else null. The port defaults to 80.
	 *
	 * @return the proxy or null
	 */
	public static Proxy getProxy() {
		ProgramSettings settings = ProgramSettings.instance();
		String host = (String) settings.get(ProgramSettings.PROXY_HOST);
		if (host != null && !host.isEmpty()) {
			String port = (String) settings.get(ProgramSettings.PROXY_PORT);
			return new AuthProxy(
					Boolean.parseBoolean((String) settings.get(ProgramSettings.PROXY_ENABLED)),
					host, port != null ? Integer.parseInt(port) : 80,
					Boolean.parseBoolean((String) settings.get(ProgramSettings.PROXY_AUTH_ENABLED)),
					(String) settings.get(ProgramSettings.PROXY_USER),
					(String) settings.get(ProgramSettings.PROXY_PASSWORD));
		}

		String jvmHost = System.getProperty("http.proxyHost");
		if (jvmHost != null && !jvmHost.isEmpty()) {
			return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(jvmHost, Integer.getInteger("http.proxyPort", 80)));
		}
		return null;
	}
}
