package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.URL;

/**
 * Builder for the Secure Path.
 * @see CLBaaSConnectionBuilder
 *
 */
public interface ICLConnectionBuilder {
	
  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionBuilder setUrl(URL url);

  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionBuilder setTimeout(Integer timeout);

  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionBuilder setMethod(String method);
	
  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionBuilder setHeader(String name, String value);
	
  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionBuilder setContentStreamData(InputStream contentStreamData);
	
  /**
   * @see CLBaaSConnectionBuilder
   */
  ICLConnectionInvocation build();
}
