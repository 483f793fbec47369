package com.ibm.mobile.services.core;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * Exactly one method is called per invoke(), on the executor thread. The response stream and
 * connection are closed once onResponse returns. onSecurityHandling gets the unsent original when
 * blocked, or the sent request when the response was intercepted.
 */
public interface IBMHttpRequestDelegate {

    /**
     * Notify the event-handler when the request fails to execute normally (Ex: socket exception, encountered untrusted or invalid certificate, no internet connection, etc).
     * <p>
     * When this method is invoked, the invocation has been terminated due to the failure.
     * 
     * @param request
     *            The request object that was executed.
     * @param failure
     *            The exception thrown during request execution.
     */
    public void onFailure(IBMHttpRequest request, Exception failure);

    /**
     * Notify the event-handler when the service successfully returns or throws an HTTP response.
     * 
     * @param request
     *            The request object that was executed.
     * @param connection
     *            The connection used by the executed request.
     * @param inputStream
     *            The response body stream of the executed request.
     */
    void onResponse(IBMHttpRequest request, URLConnection connection, InputStream inputStream);

    /**
     * Notify the event-handler when its request has been blocked from executing due to some security handling.
     * 
     * @param request
     *            The request object that was blocked from executing.
     */
    public void onSecurityHandling(IBMHttpRequest request);
}
