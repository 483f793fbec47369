/*
 * Collects the parts of an HTTP request and turns them into an IBMHttpRequest. The copy
 * constructor starts from an existing request with its own mutable copy of the headers, so filters
 * and the request sender can change one field and rebuild. build resolves the destination from an
 * explicit URL or from a path relative to the configured service base URL, and fails with a
 * RuntimeException if neither was given.
 */
package com.ibm.mobile.services.core;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.service.IBMBaaSService;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IBMHttpRequestBuilder {

    private InputStream contentStream;

    private Map<String, List<String>> headers = new HashMap<String, List<String>>();

    private String method;

    private IBMHttpRequestDelegate delegate;

    private IBMBaaSService service;

    private URL url;

    private String uri;

    private Integer timeout;

    public IBMHttpRequestBuilder(IBMBaaSService service) {
        this.service = service;
    }

    /**
     * Headers are deep-cloned because getHeaders returns an unmodifiable map, and later addHeader
     * or removeHeader calls on it would throw.
     */
    public IBMHttpRequestBuilder(IBMHttpRequest baseRequest) {
        this(baseRequest.getService());
        setUrl(baseRequest.getURL());
        setHeaders(deepClone(baseRequest.getHeaders()));
        setMethod(baseRequest.getMethod());
        setDelegate(baseRequest.getDelegate());
        setContentStream(baseRequest.getContentStream());
        setTimeout(baseRequest.getTimeout());
    }

    /**
     * Entries whose value list is null are dropped, and each kept list is copied into a new Vector
     * so edits do not touch the source request.
     */
    private static Map<String, List<String>> deepClone(Map<String, List<String>> originalHeaders) {
        Map<String, List<String>> newHeaders = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> originalHeader : originalHeaders.entrySet()) {
            List<String> originalValues = originalHeader.getValue();
            if (originalValues != null) {
                List<String> newValuesClone = new Vector<String>(originalValues);
                newHeaders.put(originalHeader.getKey(), newValuesClone);
            }
        }
        return newHeaders;
    }

    /**
     * Appends the value, so repeated calls with the same name give a header with several values,
     * sent in the order they were added.
     */
    public IBMHttpRequestBuilder addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new Vector<String>();
            headers.put(name, values);
        }
        values.add(value);

        return this;
    }

    public IBMHttpRequest build() {
        URL requestUrl;
        // An explicit URL takes precedence, and any uri set on the builder is then ignored.
        if (this.url != null) {
            requestUrl = this.url;
        } else {
            if (this.uri != null) {
                StringBuilder tempUrlBuilder = new StringBuilder();
                tempUrlBuilder.append(IBMBaaSConfig.getInstance().getBaaSURL());
                // Exactly one slash is inserted only when the uri lacks one; a base URL ending in
                // a slash plus a uri starting with one still yields a double slash.
                if (!uri.startsWith("/")) {
                    tempUrlBuilder.append("/");
                }
                tempUrlBuilder.append(uri);

                try {
                    URL tempURL = new URL(tempUrlBuilder.toString());
                    // The multi-argument URI constructor percent-encodes characters that are
                    // illegal in a URL, so a path "/a b" becomes "/a%20b" in the result.
                    URI uri = new URI(tempURL.getProtocol(), tempURL.getUserInfo(), tempURL.getHost(),
                            tempURL.getPort(), tempURL.getPath(), tempURL.getQuery(), tempURL.getRef());

                    requestUrl = uri.toURL();
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            } else
                throw new RuntimeException("Request URL and uri were not specified");
        }

        // The header map is wrapped, not copied, so later header changes through this builder also
        // show up in an already built request.
        return new IBMHttpRequest(this.service, method, requestUrl, delegate,
                Collections.unmodifiableMap(headers), contentStream, timeout);
    }

    public IBMHttpRequestBuilder setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
        return this;
    }

    /**
     * Stores the given map itself rather than a copy, and later addHeader calls need it to be
     * mutable.
     */
    IBMHttpRequestBuilder setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public IBMHttpRequestBuilder setDelegate(IBMHttpRequestDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public IBMHttpRequestBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    public IBMHttpRequestBuilder removeHeader(String name) {
        this.headers.remove(name);
        return this;
    }

    public IBMHttpRequestBuilder setService(IBMBaaSService service) {
        this.service = service;
        return this;
    }

    public IBMHttpRequestBuilder setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Replaces every existing value of the header with the single given value.
     */
    public IBMHttpRequestBuilder setHeader(String name, String value) {
        return removeHeader(name).addHeader(name, value);
    }

    public IBMHttpRequestBuilder setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public IBMHttpRequestBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }
}
