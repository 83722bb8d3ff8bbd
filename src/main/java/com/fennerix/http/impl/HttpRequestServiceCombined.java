/*
 * Dispatches HTTP requests to one of two bound services, a direct one and a relay one, choosing
 * which to try first from a program setting and switching to the other when the first attempt
 * fails. When both are bound, the request goes to the primary mode. A failure, whether thrown at
 * once or surfacing later from the future's get(), records a fallback state for that URL in the
 * shared tracker and repeats the request on the other service. While a URL is in fallback state,
 * its requests go straight to the fallback service with no second attempt. The bind and unbind
 * methods supply the services and recompute the order, and the Descriptor-annotated methods expose
 * status, reset and a test request as shell commands.
 */
package com.fennerix.http.impl;

import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.StringBodyHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.service.command.Descriptor;

public class HttpRequestServiceCombined implements HttpRequestService {
    
    private static final Logger log = LoggerFactory.getLogger(HttpRequestServiceCombined.class);
    
    private HttpRequestService directHttpService = null;
    private HttpRequestService relayHttpService = null;
    
    // Preferred first method of request, based on configuration
    private Mode primaryMode = Mode.direct;
    // Secondary method of request, used upon failure
    private Mode fallbackMode = Mode.relay;
    
    /**
     * Per-URL fallback state shared by executeHttpRequest, every FallbackFuture and the status and
     * reset commands; it is cleared whenever the relay is unbound.
     */
    private final UrlStateTracker stateTracker = new UrlStateTracker();

    @Override
    public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, HttpBodyHandler bodyHandler) throws HttpRequestException {
        if (directHttpService == null && relayHttpService == null) {
            throw new HttpRequestException("No http request service available");
        }
        
        // With a single service bound there is nothing to fall back to, so the request is passed
        // through and the tracker is not consulted.
        if (relayHttpService == null) {
            // Only direct service
            return directHttpService.executeHttpRequest(request, bodyHandler);
        }
        if (directHttpService == null) {
            // Only relay service
            return relayHttpService.executeHttpRequest(request, bodyHandler);
        }
        
        // Either primary then fallback, or only the fallback mode when the tracker holds an
        // unexpired fallback state for this URL.
        List<Mode> modes = getExecModes(request);
        try {
            Future<HttpResponseHeaders> future = service(modes.get(0)).executeHttpRequest(request, bodyHandler);
            // The future is wrapped only when a second mode remains, so a failure seen later in
            // get() can still trigger the retry.
            if (modes.size() > 1) {
                return new FallbackFuture(modes.get(1), request, bodyHandler, future);
            }
            return future;
        } catch (HttpRequestException e) {
            // A service may fail before handing back a future; that also counts as a primary
            // failure unless it stems from cancellation, and the fallback's future is then
            // returned unwrapped.
            if (modes.size() > 1 && primaryFailed(request, e)) {
                return service(modes.get(1)).executeHttpRequest(request, bodyHandler);
            }
            throw e;
        }
    }

    @Descriptor("Return status about http request handling")
    public String httpStatus() {
        // A mode whose service is unbound prints as null.
        String s = "primary: " + primaryMode + " > " + service(primaryMode);
        s += "\nfallback: " + fallbackMode + " > " + service(fallbackMode);
        // getTracked prunes long-expired entries and returns a copy, so this loop does not hold
        // the tracker's lock.
        for (Map.Entry<String, UrlStateTracker.UrlState> entry : stateTracker.getTracked().entrySet()) {
            s += "\n " + entry.getKey() + " : " + entry.getValue();
        }
        
        return s;
    }

    @Descriptor("Reset HTTP fallback state")
    public void httpReset() {
        stateTracker.clear();
    }
    
    @Descriptor("Issue a HTTP GET request for debug")
    public String http(@Descriptor("URL for request") String url) {
        return http("GET", url);
    }
    
    /**
     * Issue a test http request with the given url.
     * Returns a string with the data received, or null if request fails.
     */
    @Descriptor("Issue a HTTP request for debug")
    public String http(@Descriptor("Request method: GET, HEAD, OPTIONS") String method, @Descriptor("URL for request") String url) {
        Future<HttpResponseHeaders> future;
        StringBodyHandler stringBodyHandler = new StringBodyHandler();
        // Failures in building the request and in sending it both end here, printing the trace and
        // yielding null.
        try {
            HttpRequest httpRequest = HttpRequest.create(method, url).build();
            future = executeHttpRequest(httpRequest, stringBodyHandler);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        HttpResponseHeaders httpResponse;
        try {
            // The body is read here and, under FallbackFuture, a failed primary is retried here.
            httpResponse = future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        System.out.println("status: " + httpResponse.getStatusLine());
        System.out.println("headers: " + httpResponse.getHeaders());
        System.out.println("content-type: " + httpResponse.getContentType());
        System.out.println("content-length: " + httpResponse.getContentLength());
        // Content types containing octet-stream in any letter case are not rendered; for example
        // application/octet-stream returns only the fixed text.
        if (httpResponse.getContentType() != null && httpResponse.getContentType().toLowerCase().contains("octet-stream")) {
            return "body: binary data";
        }
        
        return "body: " + stringBodyHandler.getString();
    }

    /**
     * The order is left alone here because direct is primary by default and the setting can only
     * select relay.
     */
    protected void bindDirect(HttpRequestService direct) {
        this.directHttpService = direct;
    }

    protected void bindRelay(HttpRequestService relay) {
        this.relayHttpService = relay;
        updateOrder();
    }

    protected void unbindRelay(HttpRequestService relay) {
        // The argument is ignored; the relay slot is emptied whatever instance is passed.
        this.relayHttpService = null;
        
        // Reset state tracker and fallback state
        httpReset();
        // With no relay bound, updateOrder restores direct as primary and relay as fallback.
        updateOrder();
    }
    
    private HttpRequestService service(Mode mode) {
        switch (mode) {
        case direct:
            return directHttpService;
        case relay:
            return relayHttpService;
        default:
            throw new IllegalArgumentException("Unhandled request mode: " + mode);
        }
    }
    
    private List<Mode> getExecModes(HttpRequest request) {
        if (stateTracker.useFallback(request.getUrl())) {
            // A single-element list, so executeHttpRequest returns the plain future and no retry
            // follows.
            return Arrays.asList(fallbackMode);
        }
        return Arrays.asList(primaryMode, fallbackMode);
    }
    
    /**
     * Decides whether a failure leads to a retry and, when it does, records the fallback for the
     * URL as a side effect.
     */
    private boolean primaryFailed(HttpRequest request, Throwable e) {
        log.warn(request + " > " + e);
        if (e instanceof CancellationException) {
            // If CancellationException occurs in the original main future then
            // the request has been canceled. This is handled in RequestFuture,
            // ignore such exceptions here.
            return false;
        }
        if (e instanceof HttpRequestException && e.getCause() instanceof CancellationException) {
            // Some layer wrapped the exception, handle likewise.
            return false;
        }
        
        // Starts or extends the fallback state, so later requests to this URL skip the primary
        // until it expires.
        stateTracker.fallback(request.getUrl());
        return true;
    }
    
    private void updateOrder() {
        // Relay becomes primary only when the setting equals relay ignoring case and a relay is
        // bound; "Relay" with a relay bound gives relay then direct, while any other value or no
        // relay gives direct then relay.
        String primaryName = (String) ProgramSettings.instance().get(ProgramSettings.HTTP_PRIMARY);
        if (primaryName != null && primaryName.toLowerCase().equals("relay") && relayHttpService != null) {
            primaryMode = Mode.relay;
            fallbackMode = Mode.direct;
        } else {
            primaryMode = Mode.direct;
            fallbackMode = Mode.relay;
        }
    }
    
    enum Mode {
        direct,
        relay
    }
    
    /**
     * Wraps the primary future. The first time get() fails with an ExecutionException, it swaps in
     * the fallback service's future, so later calls and cancel act on the retry.
     */
    private class FallbackFuture implements Future<HttpResponseHeaders> {
        final Mode fallbackMode;
        final HttpRequest request;
        final HttpBodyHandler bodyHandler;
        /**
         * Set before the retry, so at most one switch happens even if the fallback itself then
         * fails.
         */
        boolean fallback = false;

        Future<HttpResponseHeaders> future;
        
        public FallbackFuture(Mode fallbackMode, HttpRequest request, HttpBodyHandler bodyHandler, Future<HttpResponseHeaders> future) {
            this.fallbackMode = fallbackMode;
            this.request = request;
            this.bodyHandler = bodyHandler;
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancels whichever future is current, the primary or, after a switch, the fallback.
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public HttpResponseHeaders get() throws InterruptedException, ExecutionException {
            try {
                return future.get();
            } catch (ExecutionException e) {
                if (fallback) {
                    throw e;
                }
                fallback = true;
                // The cause is passed, so a cancelled primary, whose get() throws an
                // ExecutionException wrapping CancellationException, is rethrown unchanged rather
                // than retried.
                if (primaryFailed(request, e.getCause())) {
                    try {
                        future = service(fallbackMode).executeHttpRequest(request, bodyHandler);
                    } catch (HttpRequestException e2) {
                        // An immediate failure of the fallback service is wrapped to fit the
                        // checked exceptions of get().
                        throw new ExecutionException("Fallback request failed", e2);
                    }
                    // Blocks on the fallback request; its failure propagates as is because
                    // fallback is already true.
                    return future.get();
                }
                throw e;
            }
        }

        @Override
        public HttpResponseHeaders get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            try {
                return future.get(timeout, unit);
            } catch (ExecutionException e) {
                if (fallback) {
                    throw e;
                }
                fallback = true;
                if (primaryFailed(request, e.getCause())) {
                    try {
                        future = service(fallbackMode).executeHttpRequest(request, bodyHandler);
                    } catch (HttpRequestException e2) {
                        throw new ExecutionException("Fallback request failed", e2);
                    }
                    // The full timeout applies again to the fallback future and is not shortened
                    // by the time already spent on the primary.
                    return future.get(timeout, unit);
                }
                throw e;
            }
        }
    }
}
