package com.fennerix.relay;

import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpBodyWriter;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * STAND-IN for the relay service, a part of the larger program that carries requests out by
 * another path when the direct one fails. This one carries each request out itself with the JDK's
 * HttpURLConnection, never through the program's proxy setting. Status and headers are fetched in
 * executeHttpRequest; the body handler gets them, and its writer the body, on the future's get().
 */
public class RelayHttpRequestService implements HttpRequestService {

	@Override
	public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, HttpBodyHandler bodyHandler)
			throws HttpRequestException {
		HttpResponseHeaders headers;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod(request.getHttpMethod());
			connection.setInstanceFollowRedirects(!Boolean.FALSE.equals(request.getFollowRedirects()));
			if (request.getHeaders() != null) {
				for (Map.Entry<String, Object> entry : request.getHeaders().entrySet()) {
					if (entry.getValue() != null) {
						connection.setRequestProperty(entry.getKey(), entry.getValue().toString());
					}
				}
			}
			if (request.getBody() != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(request.getBody());
				}
			}
			int status = connection.getResponseCode();
			Map<String, Object> fields = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null) {
					fields.put(field.getKey(), field.getValue().get(field.getValue().size() - 1));
				}
			}
			String type = connection.getContentType();
			String charset = type != null && type.contains("charset=")
					? type.substring(type.indexOf("charset=") + 8).split(";")[0].trim() : null;
			headers = new HttpResponseHeaders(request.getId(), status, connection.getHeaderField(0), fields, charset);
		}
		catch (IOException | RuntimeException e) {
			throw new HttpRequestException("Relay failed to send request: " + e, e);
		}

		FutureTask<HttpResponseHeaders> body = new FutureTask<>(() -> {
			HttpBodyWriter writer = bodyHandler != null ? bodyHandler.apply(headers) : null;
			InputStream in = writer == null ? null
					: headers.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[32768];
					int length;
					while ((length = stream.read(buffer)) >= 0) {
						writer.write(buffer, length);
					}
				}
			}
			return headers;
		}) {
			@Override
			public HttpResponseHeaders get() throws InterruptedException, ExecutionException {
				run();
				return super.get();
			}

			@Override
			public HttpResponseHeaders get(long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException, TimeoutException {
				run();
				return super.get(timeout, unit);
			}
		};
		return body;
	}
}
