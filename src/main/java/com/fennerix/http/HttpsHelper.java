/*
 * Builds Apache HttpClient instances for HTTPS with a shared TLS socket factory, fixed timeouts
 * and a user agent, then applies the proxy given by ProxyUtil. getHttpClient runs the security
 * init, creates the factory once and keeps it in a static field, builds a new client on each call
 * and passes it to configProxy. configProxy sets a default proxy route. For an AuthProxy with auth
 * on and a user set, it calls setupProxyAuthScopes, which registers credentials and the order of
 * proxy auth schemes.
 */
package com.fennerix.http;

import com.fennerix.security.AuthProxy;
import com.fennerix.security.ISLHostnameVerifier;
import com.fennerix.security.ISLSecurity;
import com.fennerix.security.ProxyUtil;
import com.fennerix.setting.SystemState;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Helper to set up an HTTP client.
 */
public class HttpsHelper {

	/**
	 * Milliseconds allowed to open a connection, set on each client by getHttpClient.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Milliseconds a read may wait for data before the socket times out.
	 */
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * Built on the first getHttpClient call and reused by every client after it.
	 */
	private static SSLSocketFactory sslSocketFactory = null;

	/**
	 * Get the http client.
	 *
	 * @return the client
	 * @throws GeneralSecurityException on error
	 */
	public static AbstractHttpClient getHttpClient()
			throws GeneralSecurityException {

		// Runs on every call, before the factory can be built.
		ISLSecurity.init();

		if (sslSocketFactory == null) {
			sslSocketFactory = new SSLSocketFactory(
					"TLS", null, null, null, null, null, new ISLHostnameVerifier());
		}

		DefaultHttpClient client = new DefaultHttpClient();
		// Binds the shared factory to port 443 in this client's scheme registry.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("HTTPS", 443, sslSocketFactory));

		configProxy(client);

		HttpParams params = client.getParams();
		HttpProtocolParams.setUserAgent(params, "vScope");
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		return client;
	}

	/**
	 * Configure the proxy for the given client.
	 *
	 * @param client the client to set the proxy on.
	 */
	public static void configProxy(AbstractHttpClient client) {
		Proxy proxyObj = ProxyUtil.getProxy();
		if (proxyObj != null) {
			if (proxyObj instanceof AuthProxy) {
				AuthProxy proxy = (AuthProxy) proxyObj;

				// A disabled AuthProxy leaves the client with no proxy route at all.
				if (!proxy.getEnabled())
					return;

				InetSocketAddress address = (InetSocketAddress) proxyObj.address();

				HttpHost proxyHost = new HttpHost(address.getHostName(), address.getPort(), "http");
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);

				// Credentials are registered only when auth is on and a user is set; otherwise the
				// proxy is used without authentication.
				if (proxy.getAuthEnabled()) {
					if (proxy.getUser() != null) {
						setupProxyAuthScopes(
								client,
								proxy.getHost(), proxy.getPort(), proxy.getUser(), proxy.getPassword());
					}
				}
			}
			else {
				InetSocketAddress address = (InetSocketAddress) proxyObj.address();

				HttpHost proxyHost = new HttpHost(address.getHostName(), address.getPort(), "http");
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
		}
	}

	/**
	 * Setup proxy authentication.
	 *
	 * @param client the client to set the proxy authentication scopes on.
	 * @param host the proxy host
	 * @param port the port to authenticate
	 * @param user the user with domain prepended. For example "domain/user"
	 * @param password credentials password
	 */
	private static void setupProxyAuthScopes(AbstractHttpClient client, String host, int port,
			String user, String password) {
		Credentials creds;

		// A backslash is tried before a slash, so "dom\a/b" splits at the backslash into domain
		// "dom" and user "a/b".
		int index = user.indexOf('\\');
		if (index == -1) {
			index = user.indexOf('/');
		}
		// index > 0 requires a non-empty domain; a leading separator (index 0) or no separator
		// keeps the whole string as a plain user name.
		if (index > 0) {
			String domain = user.substring(0, index);
			String userName = user.substring(index + 1);
			// NTLM credentials also take the local host name as the workstation.
			String workstation = SystemState.getHostname();
			creds = new NTCredentials(userName, password, workstation, domain);
		}
		else {
			creds = new UsernamePasswordCredentials(user, password);
		}

		List<String> authpref = new ArrayList<>();

		client.getCredentialsProvider().setCredentials(
				new AuthScope(host, port, null, AuthPolicy.DIGEST),
				creds);
		authpref.add(AuthPolicy.DIGEST);

		client.getCredentialsProvider().setCredentials(
				new AuthScope(host, port, null, AuthPolicy.BASIC),
				creds);
		authpref.add(AuthPolicy.BASIC);

		// NTLM is offered only when a domain was found, giving DIGEST, BASIC, NTLM; a plain user
		// gets DIGEST then BASIC.
		if (creds instanceof NTCredentials) {
			client.getCredentialsProvider().setCredentials(
					new AuthScope(host, port, null, AuthPolicy.NTLM),
					creds);
			authpref.add(AuthPolicy.NTLM);
		}

		// The list order sets the order in which schemes are tried against the proxy.
		client.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, authpref);
	}
}
