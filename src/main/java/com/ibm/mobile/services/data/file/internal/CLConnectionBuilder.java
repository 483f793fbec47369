/*
 * Collects settings for a plain HttpURLConnection request and hands them to CLConnectionInvocation
 * on build. Each setter returns this for chaining; calling a setter again overwrites the earlier
 * value, and setHeader with an existing name replaces that header's value.
 */
package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a connection without the use of a Baas component.
 *
 */
final class CLConnectionBuilder implements ICLConnectionBuilder {
  private URL mURL;
  private Integer mTimeout;
  private String mMethod;
  private InputStream mStream;
  private final Map<String, String> mHeaders = new HashMap<String, String>();
	
  /**
   * @see ICLConnectionBuilder#setUrl
   */
  @Override
  public ICLConnectionBuilder setUrl(URL url) {
	this.mURL = url;
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setTimeout
   */
  @Override
  public ICLConnectionBuilder setTimeout(Integer timeout) {
	this.mTimeout = timeout;
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setMethod
   */
  @Override
  public ICLConnectionBuilder setMethod(String method) {
	this.mMethod = method;
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setHeader
   */
  @Override
  public ICLConnectionBuilder setHeader(String name, String value) {
    this.mHeaders.put(name, value);
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setContentStreamData
   */
  @Override
  public ICLConnectionBuilder setContentStreamData(InputStream contentStreamData) {
    this.mStream = contentStreamData;
	return this;
  }

  /**
   * @see ICLConnectionBuilder#build
   */
  @Override
  public ICLConnectionInvocation build() {
	// Without a URL, build returns null; the invocation copies the headers map, so headers set
	// after build do not reach it.
	return this.mURL == null ? null : new CLConnectionInvocation(this.mURL, this.mTimeout, this.mMethod, this.mStream, this.mHeaders);
  }	
}
