package com.fennerix.http;

import java.util.concurrent.Future;

/**
 * The future returned by the service.
 */
public interface RelayedHttpRequestFuture extends Future<HttpResponseHeaders> {

   /**
    * The last time that the service received a response.
    *
    * @return the last response time
    */
   long getLastResponse();

   /**
    * Get the current number of bytes that has been received from the server.
    *
    * @return the number of bytes received
    */
   long getContentReceived();

   /**
    * Get the total number of bytes that will be received from the server.
    *
    * @return the number of bytes to be received
    */
   long getContentLength();
}
