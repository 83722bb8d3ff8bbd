/*
 * Exercises the direct HTTP service end to end against three local servers started once per class:
 * a plain HTTP server, an HTTPS server with a freshly generated localhost certificate, and a proxy
 * that records what reaches it. The two origin servers share answer and reply, which pick a
 * response by path and method. Most tests go through fetch, which builds a new direct service per
 * call. Proxy tests steer the service with system properties, and clearProxySettings removes them
 * and empties the proxy log after every test, so nothing carries over.
 */
package com.fennerix.http;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The direct service, against servers on 127.0.0.1.
 */
public class DirectHttpServiceTest {

	static HttpServer server;
	static HttpsServer httpsServer;
	static HttpServer proxy;
	/**
	 * Entries read "<request URI> <Proxy-Authorization value>" in arrival order; the value is
	 * "null" when none was sent.
	 */
	static final List<String> proxied = new ArrayList<>();
	/**
	 * Root URL of the plain server, with the port the OS chose for the port-0 bind below.
	 */
	static String base;

	@BeforeClass
	public static void startServers() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", DirectHttpServiceTest::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// The certificate names localhost only; the client trusts it through the standard
		// trust-store properties.
		File store = File.createTempFile("tls", ".p12");
		// keytool rejects an existing empty file as a key store, so the temp file only reserves a
		// unique name.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A non-zero exit means no key store was written, so set-up stops here.
		assertEquals(0, keytool.waitFor());
		// The JVM's default TLS context reads these properties when it is first built and keeps
		// them, so they must be set before any HTTPS connection in this JVM.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// The server presents the generated key pair; null trust managers and a null random source
		// select the JDK defaults.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		httpsServer.createContext("/", DirectHttpServiceTest::answer);
		httpsServer.start();

		// A proxy that records the request line and answers itself, asking for Basic
		// authentication when the request carries "auth" in its URL.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A client sends a proxy the absolute URL, so getRequestURI holds the full origin URL, and
		// the log entries start with it.
		proxy.createContext("/", exchange -> {
			String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			// A 407 with a Basic challenge makes the client repeat the request with
			// Proxy-Authorization; only that retry reaches the log.
			if (exchange.getRequestURI().getPath().contains("auth") && credentials == null) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				// -1 means the response has no body.
				exchange.sendResponseHeaders(407, -1);
			} else {
				proxied.add(exchange.getRequestURI() + " " + credentials);
				reply(exchange, 200, "text/plain", "via proxy");
			}
			exchange.close();
		});
		proxy.start();
	}

	@AfterClass
	public static void stopServers() {
		server.stop(0);
		httpsServer.stop(0);
		proxy.stop(0);
	}

	@After
	public void clearProxySettings() {
		// Covers both the program's proxy settings and the JVM's, because ProxyUtil falls back
		// from the first to the second.
		for (String name : new String[] { "PROXY_HOST", "PROXY_PORT", "PROXY_ENABLED", "PROXY_AUTH_ENABLED",
				"PROXY_USER", "PROXY_PASSWORD", "http.proxyHost", "http.proxyPort" }) {
			System.clearProperty(name);
		}
		proxied.clear();
	}

	/**
	 * /redirect sends a 302 to /text, /latin sends one raw byte without a charset, OPTIONS gets an
	 * Allow list, GET and HEAD get "héllo", and any other method gets an echo of its name, its
	 * X-Test header and its body.
	 */
	static void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/redirect")) {
			exchange.getResponseHeaders().add("Location", "/text");
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/latin")) {
			exchange.sendResponseHeaders(200, 1);
			// 0xE9 is é in Latin-1 but an incomplete sequence in UTF-8, which is what the charset
			// test tells apart.
			exchange.getResponseBody().write(0xE9);
		} else if (method.equals("OPTIONS")) {
			exchange.getResponseHeaders().add("Allow", "GET, HEAD, OPTIONS");
			exchange.sendResponseHeaders(200, -1);
		} else {
			// Echo example: POST with X-Test "yes" and body "data" gives "POST yes data".
			String body = method.equals("GET") || method.equals("HEAD") ? "h\u00e9llo"
					: method + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
							+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, "text/plain; charset=UTF-8", body);
		}
		exchange.close();
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// For HEAD, -1 sends no body; otherwise the length is the UTF-8 byte count, 6 for "héllo".
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		if (!head) {
			exchange.getResponseBody().write(bytes);
		}
	}

	/**
	 * A fresh service per call picks up proxy properties a test set just before it; get() waits
	 * until the handler has the whole body.
	 */
	static String fetch(HttpRequest request) throws Exception {
		StringBodyHandler handler = new StringBodyHandler();
		HttpHelper.newDirectHttpService().executeHttpRequest(request, handler).get();
		return handler.getString();
	}

	@Test
	public void getHeadAndOptionsGiveStatusHeadersAndBody() throws Exception {
		HttpRequestService service = HttpHelper.newDirectHttpService();
		StringBodyHandler text = new StringBodyHandler();
		HttpResponseHeaders headers = service.executeHttpRequest(HttpRequest.GET(base + "/text").build(), text).get();
		assertEquals(200, headers.getStatusCode());
		assertEquals("HTTP/1.1 200 OK", headers.getStatusLine());
		// 6 bytes, because é takes two in UTF-8; the charset comes from the Content-Type header.
		assertEquals(Long.valueOf(6), headers.getContentLength());
		assertEquals("UTF-8", headers.getContentCharSet());
		assertEquals("h\u00e9llo", text.getString());

		// OutputStreamBodyHandler receives the same raw bytes, decoded here as UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.executeHttpRequest(HttpRequest.GET(base + "/text").build(), new OutputStreamBodyHandler(out)).get();
		assertEquals("h\u00e9llo", out.toString(StandardCharsets.UTF_8));

		// The lowercase method name "head" is accepted, and the handler from the first request is
		// reused.
		assertEquals(200, service.executeHttpRequest(HttpRequest.create("head", base + "/text").build(), text).get()
				.getStatusCode());
		// A null handler skips the body, yet the headers still come back.
		assertEquals("GET, HEAD, OPTIONS", service.executeHttpRequest(
				HttpRequest.create("OPTIONS", base + "/").build(), null).get().getHeaders().get("Allow"));
	}

	@Test
	public void charsetComesFromTheConstructorElseTheResponseElseLatin1() throws Exception {
		// With no charset in the response and none given to the handler, the byte decodes as
		// Latin-1 to é.
		assertEquals("\u00e9", fetch(HttpRequest.GET(base + "/latin").build()));
		// A charset given to the constructor wins over the response, so the lone 0xE9 decodes to
		// the replacement character U+FFFD.
		StringBodyHandler utf8 = new StringBodyHandler("UTF-8");
		HttpHelper.newDirectHttpService().executeHttpRequest(HttpRequest.GET(base + "/latin").build(), utf8).get();
		assertEquals("\ufffd", utf8.getString());
	}

	@Test
	public void postAndPutSendHeadersAndBody() throws Exception {
		for (String method : new String[] { "POST", "PUT" }) {
			HttpRequest request = HttpRequest.create(method, base + "/echo").header("X-Test", "yes")
					.body("data".getBytes(StandardCharsets.UTF_8)).build();
			assertEquals(method + " yes data", fetch(request));
		}
	}

	/**
	 * DELETE is not offered: executeHttpRequest throws at once, before any get().
	 */
	@Test(expected = HttpRequestException.class)
	public void unknownMethodFails() throws Exception {
		HttpHelper.newDirectHttpService().executeHttpRequest(HttpRequest.create("DELETE", base + "/").build(), null);
	}

	@Test
	public void redirectsAreFollowedUnlessTurnedOff() throws Exception {
		HttpRequestService service = HttpHelper.newDirectHttpService();
		Future<HttpResponseHeaders> followed = service.executeHttpRequest(
				HttpRequest.GET(base + "/redirect").build(), new StringBodyHandler());
		assertEquals(200, followed.get().getStatusCode());
		// The returned future is also an HttpRequestInfo, whose final URL is the redirect target.
		assertEquals(base + "/text", ((HttpRequestInfo) followed).getFinalUrl().toString());

		// Following can be turned off either on the builder or on the built request.
		assertEquals(302, service.executeHttpRequest(
				HttpRequest.GET(base + "/redirect").noFollowRedirect().build(), null).get().getStatusCode());
		assertEquals(302, service.executeHttpRequest(
				HttpRequest.GET(base + "/redirect").build().followRedirects(false), null).get().getStatusCode());
	}

	@Test
	public void cancellingEndsInCancellationCause() throws Exception {
		HttpRequestService service = HttpHelper.newDirectHttpService();
		// Refuses the body by throwing CancellationException as soon as the headers arrive.
		HttpBodyHandler refusing = headers -> {
			throw new CancellationException();
		};
		assertCancelled(service.executeHttpRequest(HttpRequest.GET(base + "/text").build(), refusing));

		Future<HttpResponseHeaders> future = service.executeHttpRequest(
				HttpRequest.GET(base + "/text").build(), new StringBodyHandler());
		// cancel must return true, so the request was still running; get() must then report
		// CancellationException as the cause of an ExecutionException, not throw it bare.
		assertTrue(future.cancel(true));
		assertCancelled(future);
	}

	@Test
	public void bodiesNotHandedOnStillReleaseTheConnection() throws Exception {
		HttpBodyHandler failing = headers -> {
			throw new IOException("not wanted");
		};
		HttpBodyHandler cancelling = headers -> {
			throw new CancellationException();
		};
		// Backlog 1 on loopback: a hand-written server answers each of the three requests in turn.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			HttpRequest request = HttpRequest.GET("http://127.0.0.1:" + listener.getLocalPort() + "/").build();
			// No handler, a handler failing with IOException, and a cancelling one: in each case
			// the client must close the connection rather than leave the unread body pending.
			for (HttpBodyHandler handler : new HttpBodyHandler[] { null, failing, cancelling }) {
				// Started first, so the accept is already waiting when the request goes out.
				CompletableFuture<Boolean> closed = answerAndWaitForClose(listener);
				try {
					// Depending on the handler, the error may come as a thrown
					// HttpRequestException or through the future.
					HttpHelper.newDirectHttpService().executeHttpRequest(request, handler).get();
				} catch (HttpRequestException | ExecutionException e) {
					// the failing and the cancelling handler
				}
				// true only if the server saw end of stream before its timeout.
				assertTrue(closed.get());
			}
		}
	}

	/** Answers one request with a body and "Connection: close", and tells whether the client closed. */
	static CompletableFuture<Boolean> answerAndWaitForClose(ServerSocket listener) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket socket = listener.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Skips the request line and headers up to the blank line that ends them.
				while (!in.readLine().isEmpty()) {
				}
				socket.getOutputStream().write(
						"HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes());
				// If the client keeps the socket open, read times out after 3 seconds, the
				// IOException is caught and the result is false.
				socket.setSoTimeout(3000);
				// -1 means the client closed its side.
				return in.read() < 0;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void assertCancelled(Future<HttpResponseHeaders> future) throws InterruptedException {
		try {
			future.get();
			// fail throws AssertionError, which the catch below does not take, so a normal
			// completion fails the test.
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof CancellationException);
		}
	}

	@Test
	public void httpsChecksTheCertificateHost() throws Exception {
		String port = ":" + httpsServer.getAddress().getPort();
		// localhost matches the certificate's names, so the body arrives.
		assertEquals("h\u00e9llo", fetch(HttpRequest.GET("https://localhost" + port + "/text").build()));
		try {
			fetch(HttpRequest.GET("https://127.0.0.1" + port + "/text").build());
			fail();
		} catch (HttpRequestException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1"));
		}
	}

	@Test
	public void proxyFromSettingsIsUsedWhenEnabled() throws Exception {
		// A proxy host without PROXY_ENABLED=true is not used: the request goes straight to the
		// origin and the log stays empty.
		System.setProperty("PROXY_HOST", "127.0.0.1");
		System.setProperty("PROXY_PORT", "" + proxy.getAddress().getPort());
		fetch(HttpRequest.GET(base + "/text").build());
		assertTrue(proxied.isEmpty());

		System.setProperty("PROXY_ENABLED", "true");
		// origin.test is a reserved name that does not resolve, so this answer can only come from
		// the proxy; "null" shows that no credentials were sent.
		assertEquals("via proxy", fetch(HttpRequest.GET("http://origin.test/plain").build()));
		assertEquals("http://origin.test/plain null", proxied.get(0));
	}

	@Test
	public void proxyAuthenticationSendsCredentials() throws Exception {
		System.setProperty("PROXY_HOST", "127.0.0.1");
		System.setProperty("PROXY_PORT", "" + proxy.getAddress().getPort());
		System.setProperty("PROXY_ENABLED", "true");
		System.setProperty("PROXY_AUTH_ENABLED", "true");
		System.setProperty("PROXY_USER", "user");
		System.setProperty("PROXY_PASSWORD", "secret");
		// Each request first gets a 407 and is logged only on the retry with credentials, so
		// proxied holds one entry per fetch.
		fetch(HttpRequest.GET("http://origin.test/auth").build());
		System.setProperty("PROXY_USER", "office\\user");
		fetch(HttpRequest.GET("http://origin.test/auth").build());
		assertEquals("http://origin.test/auth Basic " + base64("user:secret"), proxied.get(0));
		assertEquals("http://origin.test/auth Basic " + base64("OFFICE\\user:secret"), proxied.get(1));
	}

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void jvmProxyIsUsedWithoutAProgramProxy() throws Exception {
		// With no PROXY_HOST set, the JVM's http.proxyHost and http.proxyPort are used instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		assertEquals("via proxy", fetch(HttpRequest.GET("http://origin.test/jvm").build()));
	}

	@Test
	public void refusedConnectionAndUnknownHostFail() throws Exception {
		String refused;
		// Closing the socket frees the port, so a connect there is normally refused.
		try (ServerSocket free = new ServerSocket(0)) {
			refused = "http://127.0.0.1:" + free.getLocalPort() + "/";
		}
		// .invalid is a reserved name that never resolves; both failures must surface as
		// HttpRequestException, since an ExecutionException from get() would not be caught.
		for (String url : new String[] { refused, "http://no-such-host.invalid/" }) {
			try {
				fetch(HttpRequest.GET(url).build());
				fail(url);
			} catch (HttpRequestException e) {
				// expected
			}
		}
	}
}
