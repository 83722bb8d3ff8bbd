/*
 * Sends an HTTP request through an Apache HttpClient obtained from HttpsHelper and blocks until
 * the status line and headers arrive. It returns a future whose first get() streams the body into
 * the writer produced by the caller's body handler. executeHttpRequest maps the request to an
 * HttpClient method, executes it with a fresh context, converts the response head, and takes the
 * final URL from the redirect chain recorded in that context. Connection and header failures are
 * thrown at once as HttpRequestException, while body read failures and cancellation surface later
 * from get() as ExecutionException. RequestFuture keeps cancelled and done flags, which the body
 * read loop checks between chunks.
 */
package com.fennerix.http.impl;

import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpBodyWriter;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestInfo;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.HttpsHelper;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpRequestServiceImpl implements HttpRequestService {
    
    public HttpRequestServiceImpl() {
    }
    

    @Override
    public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, HttpBodyHandler bodyHandler) throws HttpRequestException {
        // A fresh context per request, so the redirect locations read below belong to this request
        // only.
        HttpContext context = new BasicHttpContext();
        HttpRequestBase requestBase = toBaseRequest(request);
        // Blocks until the response head is received; the body stays unread in the entity until
        // RequestFuture.get().
        HttpResponse response = execute(requestBase, context);
        HttpResponseHeaders headers = toResponseHeaders(request, response);
        
        // Get the URL used, with possible redirections applied
        URI finalUrl = requestBase.getURI();
        try {
            // The client records the redirect targets it followed under this attribute, in order,
            // so the last one is the URL that produced the response; with no redirect the
            // attribute is absent and the request URI is kept.
            RedirectLocations redirects = 
                    (RedirectLocations)context.getAttribute("http.protocol.redirect-locations");
            if (redirects != null) {
                finalUrl = redirects.getAll().get(redirects.getAll().size()-1);
            }
        } catch (Exception e) {
            // Any failure here, such as an empty location list, only leaves the final URL as the
            // request URI.
            LoggerFactory.getLogger(getClass()).warn("Failed to get redirect locations", e);
        }
        
        HttpBodyWriter writer = null;
        if (bodyHandler != null) {
            try {
                // The handler sees status and headers before any body bytes and returns the writer
                // for them, or null to have the body discarded.
                writer = bodyHandler.apply(headers);
            } catch (IOException e) {
                // Aborting releases the connection whose body would otherwise stay unread.
                requestBase.abort();
                throw new HttpRequestException("Body handler failed", e);
            } catch (CancellationException e) {
                // Handler canceled, treat this as a canceled request
                requestBase.abort();
                // The future is returned already cancelled, so the caller sees the cancellation
                // from get(), as an ExecutionException wrapping CancellationException, rather than
                // an exception here.
                RequestFuture future = new RequestFuture(headers, response, null);
                future.cancel(false);
                return future;
            }
        }
        
        return new RequestFuture(headers, response, writer, finalUrl);
    }

    private static HttpRequestBase toBaseRequest(HttpRequest request) throws HttpRequestException {
        HttpRequestBase requestBase;
        // Method names are matched exactly, so lowercase "get" is rejected as unknown; only POST
        // and PUT carry the request body, and a null body sends none.
        if (request.getHttpMethod().equals("POST")) {
            HttpPost post = new HttpPost(request.getUrl());
            if (request.getBody() != null) {
                post.setEntity(new ByteArrayEntity(request.getBody()));
            }
            requestBase = post;
        } else if (request.getHttpMethod().equals("PUT")) {
            HttpPut put = new HttpPut(request.getUrl());
            if (request.getBody() != null) {
                put.setEntity(new ByteArrayEntity(request.getBody()));
            }
            requestBase = put;
        } else if (request.getHttpMethod().equals("GET")) {
            requestBase = new HttpGet(request.getUrl());
        } else if (request.getHttpMethod().equals("HEAD")) {
            requestBase = new HttpHead(request.getUrl());
        } else if (request.getHttpMethod().equals("OPTIONS")) {
            requestBase = new HttpOptions(request.getUrl());
        } else {
            throw new HttpRequestException("Unknown request type: " + request);
        }
        
        if (request.getHeaders() != null) {
            for (Map.Entry<String, ?> entry : request.getHeaders().entrySet()) {
                if (entry.getValue() != null) {
                    // setHeader replaces an earlier header of the same name, and entries whose
                    // value is null are left out.
                    requestBase.setHeader(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        
        // Only an explicit false disables redirects; null or true keep the client's default
        // handling.
        if (Objects.equals(request.getFollowRedirects(), false)) {
            HttpClientParams.setRedirecting(requestBase.getParams(), false);
        }
        
        return requestBase;
    }

    private static HttpResponse execute(HttpRequestBase requestBase, HttpContext context) throws HttpRequestException {
        AbstractHttpClient client = null;
        try {
            client = HttpsHelper.getHttpClient();
            HttpParams params = client.getParams();
            // Set timeout for connection and read data
            HttpConnectionParams.setConnectionTimeout(params, HttpsHelper.CONNECTION_TIMEOUT);
            // Socket read timeout of 5000 milliseconds.
            HttpConnectionParams.setSoTimeout(params, 5000);
        } catch (GeneralSecurityException | RuntimeException e) {
            // RuntimeException is caught too, so any failure setting up the client reaches the
            // caller as the checked HttpRequestException.
            throw new HttpRequestException("Failed to get http client", e);
        }

        try {
            return client.execute(requestBase, context);
        } catch (ClientProtocolException e) {
            throw new HttpRequestException("Failed to send request", e);
        } catch (IOException e) {
            throw new HttpRequestException("Failed to send request: " + e);
        }
    }

    /**
     * Built from the response head only; no body bytes are read here.
     */
    private static HttpResponseHeaders toResponseHeaders(HttpRequest request, HttpResponse response) throws HttpRequestException {
        int statusCode = 0;
        String statusLine = "";
        Map<String, Object> headers = new LinkedHashMap<>();

        
        if (response.getAllHeaders() != null) {
            // A repeated header name keeps only its last value, while the map keeps first-seen
            // order.
            for (Header header : response.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
        }

        // A missing status line gives status 0 and the text "null".
        statusCode = (response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : 0;
        statusLine = response.getStatusLine() + "";
        HttpEntity httpEntity = response.getEntity();
        String contentCharSet = null;

        if (httpEntity != null) {
            // The entity reports -1 for an unknown length, so Content-Length is written, as a Long
            // replacing any string value from the headers, only when the length is known.
            if (httpEntity.getContentLength() >= 0) {
                headers.put("Content-Length", httpEntity.getContentLength());
            }
            try {
                contentCharSet = EntityUtils.getContentCharSet(httpEntity);
                // Set default content charset, if not present
                if (contentCharSet == null) {
                    // The charset applies only when there is an entity. Without one, the charset
                    // stays null.
                    contentCharSet = "ISO-8859-1";
                }
            } catch (Exception e) {
                throw new HttpRequestException("Failed to parse contentcharset in response: " + httpEntity.getContentEncoding(), e);
            }
        }

        return new HttpResponseHeaders(request.getId(), statusCode, statusLine, headers, contentCharSet);
    }
    
    /**
     * Future returned for an executed request. The response body is read
     * and passed to the body writer when get() is first called.
     */
    static class RequestFuture implements Future<HttpResponseHeaders>, HttpRequestInfo {

        private final HttpResponseHeaders responseHeaders;
        private final HttpResponse response;
        private final HttpBodyWriter bodyWriter;

        /**
         * Volatile because cancel() may run in another thread while get() is reading the body.
         */
        private volatile boolean cancelled = false;
        private volatile boolean done = false;
        /**
         * Null when built by the three-argument constructor, as for a request cancelled by its
         * handler.
         */
        private URI finalUrl;

        RequestFuture(HttpResponseHeaders headers, HttpResponse response, HttpBodyWriter bodyWriter) {
            this(headers, response, bodyWriter, null);
        }
        
        RequestFuture(HttpResponseHeaders headers, HttpResponse response, HttpBodyWriter bodyWriter, URI finalUrl) {
            this.responseHeaders = headers;
            this.response = response;
            this.bodyWriter = bodyWriter;
            this.finalUrl = finalUrl;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Only the flags change; the connection is not aborted, and readBody notices the
            // cancel between chunks.
            if (done || cancelled) {
                return false;
            }
            cancelled = true;
            // Setting done as well makes isDone true after cancel and makes any later cancel
            // return false.
            done = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public HttpResponseHeaders get() throws InterruptedException, ExecutionException {
            if (cancelled) {
                throw new ExecutionException(new CancellationException());
            }
            // The body is read only on the first call; done is set in finally, so a later call
            // returns the headers without reading again, even if the first read failed.
            if (!done) {
                try {
                    readBody();
                } catch (CancellationException e) {
                    // Thrown by body handler upon cancel. Treat same as if
                    // cancel() method is called, throw execution exception
                    // to avoid throwing unchecked exception.
                    cancel(false);
                    // Wrapping keeps CancellationException as the cause, which
                    // HttpRequestServiceCombined checks to tell cancellation apart from failure.
                    throw new ExecutionException(e);
                } catch (Exception e) {
                    throw new ExecutionException("Failed to read response body", e);
                } finally {
                    done = true;
                }
                // A cancel() from another thread stops the loop in readBody after the current
                // chunk and is reported here.
                if (cancelled) {
                    // If canceled in another thread while executing.
                    throw new ExecutionException(new CancellationException());
                }
            }
            return responseHeaders;
        }

        /**
         * The timeout is ignored, so this never throws TimeoutException and may block for as long
         * as the body takes.
         */
        @Override
        public HttpResponseHeaders get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Just use the generic get()
            return get();
        }
        

        @Override
        public URI getFinalUrl() {
            return finalUrl;
        }


        /**
         * Read all data from the response and pass each chunk to the body
         * writer. If there is no writer or no content, then leave.
         */
        private void readBody() throws IllegalStateException, IOException {
            // Leave if no writer, data is ignored but consumed to release the connection
            if (bodyWriter == null) {
                // Consuming the entity lets the connection be released even though no one wants
                // the data.
                EntityUtils.consumeQuietly(response.getEntity());
                return;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                // No content
                return;
            }
            
            // Receive data
            InputStream inputStream = entity.getContent();
            // Each read fills at most 32768 bytes, and only the first length bytes are passed on;
            // a final read of 100 bytes hands over length 100, with stale data in the rest of the
            // buffer.
            byte[] buffer = new byte[32768];
            try {
                int length;
                // read returns -1 at end of stream, and a cancel stops the loop before the next
                // read.
                while (!cancelled && (length = inputStream.read(buffer)) >= 0) {
                    bodyWriter.write(buffer, length);
                }
            } finally {
                // Make sure stream input is closed
                inputStream.close();
            }
        }
    }
}
