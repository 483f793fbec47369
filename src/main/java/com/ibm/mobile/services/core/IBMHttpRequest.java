/*
 * Sends one HTTP request on a shared background executor and reports the outcome to the request's
 * delegate. invoke queues doInvoke, which runs the request through every transport filter and then
 * the security provider, and builds the connection from the final request's URL, headers, method
 * and timeout. It writes any body, runs the response through the same filters in the same order,
 * and lets the security provider inspect the response before the delegate gets it. Both the body
 * and the response stream are buffered and marked so they can be rewound: the response for the
 * delegate after the security check, the body for a replay when the provider takes over the
 * response.
 */
package com.ibm.mobile.services.core;

import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.internal.IBMBaaSUtils;
import com.ibm.mobile.services.core.internal.plugins.IBMPluginManager;
import com.ibm.mobile.services.core.internal.plugins.http.IBMExecutorServiceFactory;
import com.ibm.mobile.services.core.internal.plugins.http.IBMURLConnectionConfigurator;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;
import com.ibm.mobile.services.core.plugins.transport.IBMTransportFilter;
import com.ibm.mobile.services.core.service.IBMBaaSService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * HTTP request model. Use {@link IBMHttpRequestBuilder} to construct one.
 *
 */
public final class IBMHttpRequest {
    
    private static final String CLIENT_SDK_VERSION_HEADER_NAME = "IBM-SDK-Core-Version";

    private static final String SERVICE_SDK_NAME_HEADER = "IBM-SDK-Service-Name";

    private static final String SERVICE_SDK_VERSION_HEADER = "IBM-SDK-Service-Version";

    private static final String APPLICATION_ID_HEADER = "IBM-Application-ID";

    private static final String APPLICATION_VERSION_HEADER = "IBM-Application-Version";

    private static final String CLIENT_ID_HEADER_NAME = "Client-Id";

    private static final String CLIENT_PLATFORM_TYPE_HEADER_NAME = "Client-Platform-Type";

    private static final String PACKAGE_ID_HEADER = "IBM-Package-ID";

    private static final String DEVICE_TYPE_HEADER = "IBM-Device-Type";

    private static final String DEVICE_ID_HEADER = "IBM-Device-ID";
    
    private static final String DEVICE_PLATFORM_VERSION_HEADER = "IBM-Device-Platform-Version";
    
    private static final String DEVICE_MODEL_HEADER = "IBM-Device-Model";

    private static final String REQUEST_CORRELATION_HEADER = "IBM-Request-Correlation-ID";

    private static final String SECURITY_PROVIDER_HEADER = "IBM-Security-Provider";

    private static final String SECURITY_TOKEN_HEADER = "IBM-Security-Token";

    /**
     * Created lazily by getExecutor and shared by every request in the process.
     */
    private static ExecutorService executor;
    
    private static final String TAG = IBMHttpRequest.class.getName();

    /**
     * Copies in 1024-byte chunks until end of stream and returns the byte count, for example 2500
     * bytes as 1024 + 1024 + 452. Neither stream is closed here.
     */
    private static int copyStream(InputStream in, OutputStream out) throws IOException {
        int totalLength = 0;
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            totalLength += len;
        }
        return totalLength;
    }

    private final IBMBaaSService service;

    private final String method;

    private final URL url;

    private final IBMHttpRequestDelegate delegate;

    /**
     * Received from the builder as an unmodifiable view, so callers cannot change it through this
     * request.
     */
    private final Map<String, List<String>> headers;

    /**
     * Read once when the request is sent, so a request can be sent again only after this stream
     * has been rewound.
     */
    private final InputStream contentStream;

    /**
     * Used for both the read and the connect timeout, in milliseconds as URLConnection expects;
     * null keeps the connection's defaults.
     */
    private final Integer timeout;

    IBMHttpRequest(IBMBaaSService service, String method, URL url, IBMHttpRequestDelegate delegate,
            Map<String, List<String>> headers, InputStream contentStream, Integer timeout) {
        this.service = service;
        this.method = method;
        this.url = url;
        this.delegate = delegate;
        this.headers = headers;
        this.contentStream = contentStream;
        this.timeout = timeout;
    }

    /**
     * Adds the SDK, application and device identification headers to every request before the
     * caller's own headers.
     */
    private void addContextIdentificationHeaders(URLConnection connection) {
        
        IBMBaaSConfig config = IBMBaaSConfig.getInstance();
        
        connection.addRequestProperty(CLIENT_SDK_VERSION_HEADER_NAME, config.getVersion());
        connection.addRequestProperty(SERVICE_SDK_NAME_HEADER, getService().getName());
        connection.addRequestProperty(SERVICE_SDK_VERSION_HEADER, getService().getVersion());
        connection.addRequestProperty(APPLICATION_ID_HEADER, config.getApplicationId());
        connection.addRequestProperty(APPLICATION_VERSION_HEADER, config.getApplicationVersion());
        String deviceId = config.getDeviceId();
        connection.addRequestProperty(DEVICE_ID_HEADER, deviceId);
        connection.addRequestProperty(DEVICE_MODEL_HEADER, config.getDeviceModel());
        connection.addRequestProperty(DEVICE_PLATFORM_VERSION_HEADER, config.getDevicePlatformVersion());
        connection.addRequestProperty(CLIENT_ID_HEADER_NAME, config.getClientId());
        connection.addRequestProperty(CLIENT_PLATFORM_TYPE_HEADER_NAME, config.getClientPlatformType());
        connection.addRequestProperty(PACKAGE_ID_HEADER, config.getClientId());
        connection.addRequestProperty(DEVICE_TYPE_HEADER, config.getClientPlatformType());
        // The correlation ID is the device ID, a dash and the current epoch milliseconds, for
        // example device "d1" gives "d1-12345".
        Date now = new Date();
        StringBuilder reqCorrelationStringBuilder = new StringBuilder(deviceId);
        reqCorrelationStringBuilder.append('-').append(now.getTime());
        connection.addRequestProperty(REQUEST_CORRELATION_HEADER, reqCorrelationStringBuilder.toString());

        String securityToken = config.getSecurityToken();
        // The token and provider headers are sent only as a pair, and only when both values are
        // non-null and non-empty.
        if (securityToken != null && !securityToken.equals("")) {
            String securityProvider = config.getSecurityProvider();
            if (securityProvider != null && !securityProvider.equals("")) {
                connection.addRequestProperty(SECURITY_TOKEN_HEADER, securityToken);
                connection.addRequestProperty(SECURITY_PROVIDER_HEADER, securityProvider);
            }
        }
    }

    private void doInvoke() {
        IBMHttpRequest invocation = this;

        // Execute TransportFilters
        List<IBMTransportFilter> transportFilters = getTransportFilters();
        // Each filter receives the request returned by the previous one, so filter order matters
        // and any filter may substitute a new request.
        for (IBMTransportFilter transportFilter : transportFilters) {
            invocation = transportFilter.processRequest(invocation);
        }

        // Execute SecurityPlugin
        IBMSecurityProvider securityProvider = IBMPluginManager.getInstance().getSecurityProvider();
        // Saved before the security step because a null result from handleRequest leaves no
        // request to ask for a delegate.
        IBMHttpRequestDelegate preSecurityInvocationHandler = invocation.getDelegate();
        invocation = securityProvider.handleRequest(invocation);

        if (invocation == null) { // Security handler blocked the request from executing! 
            Log.d(TAG, "Request blocked by SecurityPlugin :: " + securityProvider.getClass().getCanonicalName());
            // The delegate is given this original request, not the filtered one.
            preSecurityInvocationHandler.onSecurityHandling(this);
        } else { // Proceed with normal execution!
            IBMHttpRequestDelegate invocationHandler = invocation.getDelegate();
            URLConnection connection = null;
            OutputStream outputStream = null;
            InputStream inputStream = null, contentStream = null;
            try {
                connection = invocation.getConfiguredURLConnection();

                Log.d(TAG, "Connecting to " + connection.getURL());
                connection.connect();
                
                contentStream = invocation.getContentStream();
                if (contentStream != null) {
                    if (!contentStream.markSupported()) {
                        contentStream = new BufferedInputStream(contentStream);
                        // The request is rebuilt around the buffered stream, so the delegate and
                        // any replay see a stream that supports reset.
                        invocation = new IBMHttpRequestBuilder(invocation).setContentStream(contentStream).build();
                    }

                    // Mark the input stream so that it can be reset to the beginning if the request needs to be replayed
                    contentStream.mark(Integer.MAX_VALUE);

                    // write input stream to output
                    outputStream = connection.getOutputStream();
                    int length = copyStream(contentStream, outputStream);
                    Log.d(TAG, "Sent " + length + " bytes as request body");
                    outputStream.close();
                }

                // Process connection through TransportFilters
                for (IBMTransportFilter transportFilter : transportFilters) {
                    // Response processing runs after the body is written and uses the same filter
                    // list, in the same order, as request processing.
                    connection = transportFilter.processResponse(connection);
                }

                // Read the response, falling back to the error stream on failure
                try {
                    // For an HTTP error status getInputStream throws, and the catch switches to
                    // the error stream rather than reporting a failure.
                    inputStream = connection.getInputStream();
                } catch (IOException e) {
                    // This cast assumes an HTTP connection; any other connection type fails here
                    // with a ClassCastException.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                    int responseCode = httpURLConnection.getResponseCode();
                    inputStream = httpURLConnection.getErrorStream();
                    if(inputStream == null) {
                        Log.d(TAG,"Response stream was null. Replacing with empty response stream.");
                        // An empty stream stands in for a missing error body, so the code below
                        // and the delegate never receive null.
                        inputStream = new ByteArrayInputStream("".getBytes());
                    }
                    Log.d(TAG, "Error Response Code: " + responseCode);
                }
                

                // The security provider may read part of the response, so the stream must support
                // mark and reset for the delegate to read it again from the start.
                if (!inputStream.markSupported()) {
                    inputStream = new BufferedInputStream(inputStream);
                }

                // Mark the response stream so that it can be reset to the beginning after the security handler reads it
                inputStream.mark(Integer.MAX_VALUE);

                boolean responseHandled = securityProvider.handleResponse(invocation, connection, inputStream);

                // A false result means the provider took over the response, for example to replay
                // the request, so the delegate gets onSecurityHandling instead of onResponse.
                if (!responseHandled) { // Security handler hijacked the response!!
                    // Rewind the content stream so the request can be replayed
                    Log.d(TAG, "Response hijacked by SecurityPlugin :: " + securityProvider.getClass().getCanonicalName());
                    if (contentStream != null) {
                        // Rewinding to the mark set before the body was written lets a replay
                        // resend the full body.
                        contentStream.reset();
                        contentStream.mark(-1);
                        // Left open for the replay: the finally block below must not close it.
                        contentStream = null;
                    }
                    
                    invocationHandler.onSecurityHandling(invocation);
                } else { // Response is fine! Process as normal!
                    // Rewinds past whatever the security provider read, so the delegate sees the
                    // response from its first byte.
                    inputStream.reset();
                    inputStream.mark(-1);

                    // The finally block closes this stream and disconnects right after onResponse
                    // returns, so the delegate must finish reading before it returns.
                    invocationHandler.onResponse(invocation, connection, inputStream);
                }
            } catch (IOException exception) {
                // Any IOException from connecting, writing, filtering, reading or rewinding ends
                // the request here, and the delegate receives the most recent request object.
                invocationHandler.onFailure(invocation, exception);
            } finally {
                // Runs on every path, including a security takeover, so a replay opens a new
                // connection.
                if (connection != null && connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                IBMBaaSUtils.closeQuietly(inputStream, outputStream, contentStream);
            }
        }
    }

    /**
     * Gets the connection from the URL connection configurator plugin, enables output only when
     * there is a body, and adds identification headers before the request's own headers.
     */
    private URLConnection getConfiguredURLConnection() throws IOException {
        URLConnection connection = IBMPluginManager.getInstance().getPluginByClass(IBMURLConnectionConfigurator.class)
                .getURLConnection(getURL());
        InputStream contentStream = getContentStream();
        connection.setDoOutput(contentStream != null);

        addContextIdentificationHeaders(connection);
        for (Map.Entry<String, List<String>> headerEntry : getHeaders().entrySet()) {
            String headerName = headerEntry.getKey();
            // addRequestProperty appends rather than replaces, so a caller header with the same
            // name as an identification header is sent as a second value.
            for (String headerValue : headerEntry.getValue())
                connection.addRequestProperty(headerName, headerValue);
        }

        String method = getMethod();
        if (method != null)
            ((HttpURLConnection) connection).setRequestMethod(method);

        Integer timeout = getTimeout();
        if (timeout != null) {
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
        }

        return connection;
    }

    /**
     * Returns the content stream.
     * 
     * @return The content stream. May be {@code null} if no content is expected.
     */
    public InputStream getContentStream() {
        return contentStream;
    }

    /**
     * Returns the delegate to notify upon completion or failure of this request.
     * 
     * @return The delegate.
     */
    public IBMHttpRequestDelegate getDelegate() {
        return delegate;
    }

    private static synchronized ExecutorService getExecutor() {
        // The synchronized method makes concurrent first calls share one executor instead of
        // creating several.
        if (executor == null)
            executor = IBMPluginManager.getInstance().getPluginByClass(IBMExecutorServiceFactory.class)
                    .newExecutorService();
        return executor;
    }

    /**
     * Returns an unmodifiable mapping of header names to a list of header values.
     * 
     * @return The unmodifiable mapping of header names to a list of header values. Will not be {@code null}.
     */
    public Map<String, List<String>> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Returns the HTTP method (e.g. "GET").
     * 
     * @return The HTTP method. May be {@code null}.
     */
    public String getMethod() {
        return method;
    }

    /**
     * Returns the service configuration to use when making this request.
     * 
     * @return The service configuration to use.
     */
    public IBMBaaSService getService() {
        return service;
    }

    public Integer getTimeout() {
        return timeout;
    }

    private List<IBMTransportFilter> getTransportFilters() {
        return IBMPluginManager.getInstance().getPluginsByClass(IBMTransportFilter.class);
    }

    /**
     * Returns the destination URL for this request.
     * 
     * @return The destination URL for this request.
     */
    public URL getURL() {
        return url;
    }

    /**
     * Invoke this request.
     */
    public void invoke() {
        // Returns at once; the delegate callbacks run later on an executor thread, never on the
        // caller's thread.
        getExecutor().submit(new Runnable() {

            @Override
            public void run() {
                doInvoke();
            }
        });
    }

}
