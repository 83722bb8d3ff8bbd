/*
 * Tests HttpRequestServiceCombined, which sends each URL to a primary service and, after a
 * failure, to a fallback for a backoff period tracked per URL. A class-level server answers
 * "hello", except /truncated, which promises more bytes than it sends, and closed points at a
 * freed port. JUnit builds a new instance per test, so the combined service, the counting direct
 * service bound in bindDirect and both call lists start empty each time; HTTP_PRIMARY is cleared
 * after each test. The last test drives UrlStateTracker on its own and moves expiry times back
 * through reflection.
 */
package com.fennerix.http.impl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpHelper;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.StringBodyHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The combined service joined as the program joins it: the direct service bound through
 * bindDirect, and a relay that the test binds.
 */
public class HttpRequestServiceCombinedTest {

	static HttpServer server;
	static String base;
	static String closed;

	HttpRequestServiceCombined combined = new HttpRequestServiceCombined();
	HttpRequestService direct = HttpHelper.newDirectHttpService();
	List<String> directCalls = new ArrayList<>();
	List<String> relayCalls = new ArrayList<>();
	/**
	 * Read on each relay call, so a test can switch to a binary type before calling.
	 */
	String relayContentType = "text/plain";

	/** A relay that answers every request itself. */
	HttpRequestService relay = (request, handler) -> {
		relayCalls.add(request.getUrl());
		// Status 200, status line "relayed", the current content type and UTF-8.
		HttpResponseHeaders headers = new HttpResponseHeaders(request.getId(), 200, "relayed",
				Map.of("Content-Type", relayContentType), "UTF-8");
		try {
			// The handler's writer gets the 7 bytes of "relayed" before the future is returned, so
			// the result is complete at once.
			handler.apply(headers).write("relayed".getBytes(StandardCharsets.UTF_8), 7);
		} catch (IOException e) {
			throw new HttpRequestException("relay failed", e);
		}
		return CompletableFuture.completedFuture(headers);
	};

	@BeforeClass
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
			// The truncated body fails only when it is read.
			boolean truncated = exchange.getRequestURI().getPath().equals("/truncated");
			// Declaring 100 bytes but sending 5 lets the headers succeed while reading the body
			// hits an early end.
			exchange.sendResponseHeaders(200, truncated ? 100 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Closing the socket frees the port, so requests to closed are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + free.getLocalPort() + "/";
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** The direct service, counting its calls. */
	HttpRequestService countedDirect = (request, handler) -> {
		directCalls.add(request.getUrl());
		return direct.executeHttpRequest(request, handler);
	};

	@Before
	public void bindDirect() {
		combined.bindDirect(countedDirect);
	}

	@After
	public void clearSettings() {
		System.clearProperty("HTTP_PRIMARY");
	}

	@Test
	public void httpCommandReturnsTheBodyOrNothing() {
		// The body comes back prefixed "body: "; an unknown method, or a refused connection with
		// no relay bound, gives null.
		assertEquals("body: hello", combined.http(base + "/"));
		assertNull(combined.http("FOO", base + "/"));
		assertNull(combined.http(closed));
	}

	@Test
	public void failedPrimaryFallsBackAndTheUrlStaysInFallback() {
		combined.bindRelay(relay);
		relayContentType = "application/octet-stream";
		// Direct fails and the relay answers; for an octet-stream type the command shows "binary
		// data" in place of the body.
		assertEquals("body: binary data", combined.http(closed));
		assertEquals("body: binary data", combined.http(closed));
		// The second call skips direct because the URL stays in fallback: one direct call, two
		// relay calls.
		assertEquals(List.of(closed), directCalls);
		assertEquals(List.of(closed, closed), relayCalls);
	}

	@Test
	public void failureWhileReadingTheBodyFallsBack() {
		combined.bindRelay(relay);
		// Status and headers succeed and only the body read fails, yet that still falls back to
		// the relay.
		assertEquals("body: relayed", combined.http(base + "/truncated"));
		assertEquals(List.of(base + "/truncated"), relayCalls);
	}

	@Test
	public void statusShowsModesAndUrlStatesUntilReset() {
		combined.bindRelay(relay);
		combined.http(closed);
		combined.http(base + "/");
		String status = combined.httpStatus();
		assertTrue(status, status.startsWith("primary: direct > " + countedDirect
				+ "\nfallback: relay > " + relay));
		// A first failure sets a one-hour backoff of 3600 seconds; the pattern 3[56]\d\d also
		// allows for seconds that have already passed.
		assertTrue(status, status.matches("(?s).*\n " + closed + " : fallback \\(time left: 3[56]\\d\\ds\\).*"));
		assertTrue(status, status.contains("\n " + base + "/ : primary"));
		combined.httpReset();
		// httpReset drops every URL line, leaving only the two service lines.
		assertFalse(combined.httpStatus().contains("\n "));
	}

	@Test
	public void relayIsPrimaryWhenTheSettingSaysSo() {
		// "Relay" with a capital letter still matches, and the relay alone answers: direct is
		// never called.
		System.setProperty("HTTP_PRIMARY", "Relay");
		combined.bindRelay(relay);
		assertTrue(combined.httpStatus().startsWith("primary: relay"));
		assertEquals("body: relayed", combined.http(base + "/"));
		assertTrue(directCalls.isEmpty());
	}

	@Test
	public void unbindingTheRelayResetsAndGoesDirectOnly() {
		System.setProperty("HTTP_PRIMARY", "relay");
		combined.bindRelay(relay);
		combined.http(closed);
		// Unbinding clears the URL states and makes direct the primary with no fallback, whatever
		// HTTP_PRIMARY says.
		combined.unbindRelay(relay);
		assertEquals("primary: direct > " + countedDirect
				+ "\nfallback: relay > null", combined.httpStatus());
		// Only direct is tried now and it is refused, so the result is null; the relay list keeps
		// just the first call.
		assertNull(combined.http(closed));
		assertEquals(List.of(closed), relayCalls);

		combined.bindRelay(relay);
		// Once bound again, the relay answers for closed.
		assertEquals("body: relayed", combined.http(closed));
	}

	@Test
	public void fallbackIsTriedOnceAndNeverForCancellation() throws Exception {
		List<String> failing = new ArrayList<>();
		combined.bindRelay((request, handler) -> {
			failing.add(request.getUrl());
			return CompletableFuture.failedFuture(new IOException("relay body failed"));
		});
		// /truncated fails in direct while its body is read, so the fallback is tried, and its
		// failed future is what the caller sees.
		Future<HttpResponseHeaders> future = combined.executeHttpRequest(HttpRequest.GET(base + "/truncated").build(),
				new StringBodyHandler());
		// Repeated get() calls give the same failure without calling the relay again.
		for (int i = 0; i < 2; i++) {
			try {
				future.get();
				fail();
			} catch (ExecutionException e) {
				assertEquals("relay body failed", e.getCause().getMessage());
			}
		}
		assertEquals(1, failing.size());

		// A handler's CancellationException ends the request as cancelled without trying the
		// fallback, and the URL stays primary.
		HttpBodyHandler cancelling = headers -> {
			throw new CancellationException();
		};
		try {
			combined.executeHttpRequest(HttpRequest.GET(base + "/").build(), cancelling).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof CancellationException);
		}
		assertEquals(1, failing.size());
		assertTrue(combined.httpStatus().contains(base + "/ : primary"));
	}

	@Test
	public void backoffGrowsWhileTheOldStateIsKeptAndRestartsAfterPruning() throws Exception {
		UrlStateTracker tracker = new UrlStateTracker();
		tracker.fallback("a");
		tracker.fallback("a");
		// A second failure doubles the backoff to two hours, 7200 seconds.
		assertTrue(tracker.getTracked().get("a").toString().matches("fallback \\(time left: 7[12]\\d\\ds\\)"));
		for (int i = 0; i < 6; i++) {
			tracker.fallback("a");
		}
		// Eight failures would reach 128 hours by doubling, yet the time left is about 86400
		// seconds: the backoff stops growing at 24 hours.
		assertTrue(tracker.getTracked().get("a").toString().matches("fallback \\(time left: 86[34]\\d\\ds\\)"));

		// Expired less than a minute ago: primary again, but a new failure extends the backoff.
		expire(tracker, "a", 1);
		// Expired one second ago: the URL uses primary again, and its state is kept and shown with
		// 0 seconds left.
		assertFalse(tracker.useFallback("a"));
		assertEquals("primary (time left: 0s)", tracker.getTracked().get("a").toString());
		tracker.fallback("b");
		expire(tracker, "b", 1);
		// Because b's state was kept, this failure doubles the backoff to two hours instead of
		// starting over.
		tracker.fallback("b");
		assertTrue(tracker.getTracked().get("b").toString().matches("fallback \\(time left: 7[12]\\d\\ds\\)"));

		// Expired over a minute ago: pruned, and a new failure restarts at one hour.
		expire(tracker, "b", UrlStateTracker.PRUNE_DELAY_SECONDS + 1);
		assertFalse(tracker.getTracked().containsKey("b"));
		tracker.fallback("b");
		assertTrue(tracker.getTracked().get("b").toString().matches("fallback \\(time left: 3[56]\\d\\ds\\)"));
	}

	/** Moves a state's expiry into the past. */
	static void expire(UrlStateTracker tracker, String url, int secondsAgo) throws Exception {
		// Reads the private states map and UrlState.expiryTime by name; renaming either field
		// breaks this helper.
		Field states = UrlStateTracker.class.getDeclaredField("states");
		states.setAccessible(true);
		Object state = ((Map<?, ?>) states.get(tracker)).get(url);
		Field expiryTime = UrlStateTracker.UrlState.class.getDeclaredField("expiryTime");
		expiryTime.setAccessible(true);
		// The 1000L makes the product a long, so large second counts cannot overflow int.
		expiryTime.setLong(state, System.currentTimeMillis() - secondsAgo * 1000L);
	}
}
