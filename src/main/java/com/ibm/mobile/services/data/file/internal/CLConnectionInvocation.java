/*
 * Performs a blocking HTTP request with fixed settings: it opens the connection, applies timeout,
 * method and headers, writes the optional body, then reads the whole response into memory. The
 * result is a CLConnectionResponse holding the connection and a replayable byte stream, and any
 * IOException is returned inside the response rather than thrown.
 */
package com.ibm.mobile.services.data.file.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A direct HTTP connection for a request.
 * Holds the request data such as connection headers, method, timeout and content.
 *
 */
final class CLConnectionInvocation implements ICLConnectionInvocation {
	
  private final URL mURL;
  private final Integer mTimeout;
  private final String mMethod;
  private final InputStream mStream;
  private final Map<String, String> mHeaders;
  
  CLConnectionInvocation(URL url, Integer timeout, String method, InputStream stream, Map<String, String> headers) {
	this.mURL = url;
	this.mTimeout = timeout;
	this.mMethod = method;
	this.mStream = stream;
	// The copy keeps later header changes on the builder from affecting this invocation.
	this.mHeaders = new HashMap<String, String>(headers);
  }

  /**
   * @see ICLConnectionInvocation
   */
  @Override
  public CLConnectionResponse invoke() {
	CLConnectionResponse response;
	if (this.mURL == null) {
	  response = null;
	} else {
	  HttpURLConnection conn = null;
	  try {
			// Connection properties
			conn = (HttpURLConnection)this.mURL.openConnection();
			// mTimeout is unboxed, so it must be set; the same millisecond value limits both
			// connecting and each read.
			conn.setConnectTimeout(this.mTimeout);
      conn.setReadTimeout(this.mTimeout);
		  conn.setRequestMethod(this.mMethod);
		  conn.setDoInput(true);
      conn.setUseCaches(false);
      Set<String> names = this.mHeaders.keySet();
      for (String name : names) {
        String value = mHeaders.get(name);
		    conn.setRequestProperty(name, value);
      }
			
      // Content data
		  conn.setDoOutput(this.mStream != null);
		  if (this.mStream != null) {
		    OutputStream out = conn.getOutputStream();
		    try {
		      byte[] buffer = new byte[1024];
		      while (true) {
		        int len = mStream.read(buffer);
		        if (len == -1) {
		          break;
		        }
		        out.write(buffer, 0, len);
	        }
        } finally {
          if (out != null) {
            out.close();
          }
        }
		  }
      
      // Read in response data
	    InputStream is = conn.getInputStream();
		  byte[] result;
		  try {
		    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          while (true) {
		        int numRead = is.read(buf);
            if (numRead == -1) {
				break;
			      }
			      bytesOut.write(buf, 0, numRead);
		    }
		    result = bytesOut.toByteArray();
      } finally {
        if (is != null) {
          is.close();
        }
      }
          
      // Create the response object from connection status
      response = new CLConnectionResponse(conn, new ByteArrayInputStream(result), null);
    } catch (IOException error) {
      // conn is null when openConnection itself failed, otherwise it is kept so the caller can
      // still inspect the status.
      response = new CLConnectionResponse(conn, null, error);
    }
  }
  // Null is returned only when no URL was given.
  return response;
  }
	
}
