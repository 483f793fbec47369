/*
 * Adapts an IBMHttpRequestBuilder to ICLConnectionBuilder and turns the request's asynchronous
 * delegate callbacks into a blocking result. Each built request gets a CLBaaSConnectionInvocation,
 * which registers itself in the shared ConnectionHandler map under its IBMHttpRequest. When that
 * request answers, fails or hits security handling, the handler removes the entry, buffers any
 * body in memory, stores a CLConnectionResponse on the invocation and wakes threads waiting on it.
 * One handler serves every request from the same builder, so its map is guarded by the map's own
 * lock.
 */
package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.IBMFileSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Private class to manage connections and send them off to the {@link IBMHttpRequest}
 * @see IBMHttpRequestBuilder
 *
 */
final class CLBaaSConnectionBuilder implements ICLConnectionBuilder {
  /**
   * @see IBMHttpRequestDelegate
   */
  static final class ConnectionHandler implements IBMHttpRequestDelegate {
	/**
	 * Entries are added when an invocation is created and removed by the first callback, so any
	 * later callback for the same request finds nothing and does nothing.
	 */
	private final Map<IBMHttpRequest, CLBaaSConnectionInvocation> mInvocations = new HashMap<IBMHttpRequest, CLBaaSConnectionInvocation>();
	
	void setInvocation(IBMHttpRequest secureInvocation, CLBaaSConnectionInvocation invocation) {
	  synchronized (mInvocations) {
		mInvocations.put(secureInvocation, invocation);
	  }
	}
	
	/**
	 * @see IBMHttpRequestDelegate#onResponse
	 */
	@Override
	public void onResponse(IBMHttpRequest secureInvocation, URLConnection connection, InputStream response) {
	  // The cast requires the request to deliver an HttpURLConnection; any other URLConnection
	  // type throws ClassCastException here.
	  this.notifyInvocation(secureInvocation, (HttpURLConnection) connection, response, null);
	}
	
	/**
	 * @see IBMHttpRequestDelegate#onSecurityHandling
	 */
	@Override
	public void onSecurityHandling(IBMHttpRequest secureInvocation) {
	  // Security handling ends the wait with an empty response: no connection, no body and no
	  // error.
	  this.notifyInvocation(secureInvocation, null, null, null);
	}
	
    /**
	 * @see IBMHttpRequestDelegate#onFailure
	 */
    @Override
    public void onFailure(IBMHttpRequest secureInvocation, Exception reason) {
      this.notifyInvocation(secureInvocation, null, null, reason);
    }
    
    private void notifyInvocation(IBMHttpRequest secureInvocation, HttpURLConnection connection, InputStream response, Exception reason) {
      CLBaaSConnectionInvocation invocation;
	  synchronized (mInvocations) {
		// Removing under the lock lets only one callback per request deliver a response.
		invocation = mInvocations.remove(secureInvocation);
      }
      if (invocation != null) {
		ByteArrayInputStream stream = null;
		if (response != null) {
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		  // The body is copied in 4096-byte chunks; a 10000-byte body is read as 4096, 4096 and
		  // 1808 bytes before end of stream.
		  byte[] buf = new byte[4096];
		  try {
		    	while (true) {
			      int numRead = response.read(buf);
			      if (numRead == -1) {
			      		break;
			      }
			      out.write(buf, 0, numRead);
		    	}
		    	stream = new ByteArrayInputStream(out.toByteArray());
		  } catch (IOException error) {
		    	// A read failure is recorded only when no failure was passed in; the stream stays
		    	// null and the partial bytes are dropped.
		    	if (reason == null) {
		      		reason = error;
		    	}
		  }
		}
          // The response must be stored before notifyAll, because invoke() keeps waiting while its
          // response is still null.
          invocation.setResponse(new CLConnectionResponse(connection, stream, reason));
          synchronized (invocation) {
			invocation.notifyAll();      
          }
      }
    }
  }
  
  private final IBMHttpRequestBuilder mBuilder;
  private ConnectionHandler mDelegate = new ConnectionHandler();
	
  /**
   * Any Throwable from setup, including from IBMFileSync.getService(), is rethrown wrapped in
   * IBMDataFileException.
   */
  CLBaaSConnectionBuilder() throws IBMDataFileException {
	try {
      // call to set up the requestBuilder object
      this.mBuilder = new IBMHttpRequestBuilder(IBMFileSync.getService());
	  mBuilder.setDelegate(mDelegate);
	} catch (Throwable t) {
	  throw new IBMDataFileException("com.ibm.cloud.network", t);
	}
  }

  /**
   * @see ICLConnectionBuilder#setUrl
   */
  @Override
  public ICLConnectionBuilder setUrl(URL url) {
	mBuilder.setUrl(url);
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setTimeout
   */
  @Override
  public ICLConnectionBuilder setTimeout(Integer timeout) {
	mBuilder.setTimeout(timeout);
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setMethod
   */
  @Override
  public ICLConnectionBuilder setMethod(String method) {
	mBuilder.setMethod(method);
	return this;
  }

  /**
   * @see ICLConnectionBuilder#setHeader
   */
  @Override
  public ICLConnectionBuilder setHeader(String name, String value) {
	mBuilder.setHeader(name, value);
	return this;
  }
	
  /**
   * @see ICLConnectionBuilder#setContentStreamData
   */
  @Override
  public ICLConnectionBuilder setContentStreamData(InputStream contentStreamData) {
	mBuilder.setContentStream(contentStreamData);
	return this;
  }

  /**
   * @see ICLConnectionBuilder#build
   */
  @Override
  public ICLConnectionInvocation build() {
	IBMHttpRequest invocation = mBuilder.build();
	// Creating the invocation registers it with the handler, so it is in the map before invoke()
	// starts the request.
	return (invocation == null) ? null : new CLBaaSConnectionInvocation(invocation, mDelegate);
  }
}
