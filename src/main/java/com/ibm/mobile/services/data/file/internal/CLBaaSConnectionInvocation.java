package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.core.IBMHttpRequest;

/**
 * Storage of the Secure Invocation and allows the information to be retrieved after the request is satisfied.
 * @see IBMHttpRequest
 *
 */
final class CLBaaSConnectionInvocation implements ICLConnectionInvocation {
  private final IBMHttpRequest mInvocation;
  private CLConnectionResponse mResponse;
  
  CLBaaSConnectionInvocation(IBMHttpRequest invocation, CLBaaSConnectionBuilder.ConnectionHandler delegate) {
	this.mInvocation = invocation;
	delegate.setInvocation(this.mInvocation, this);
  }

  /**
   * @see ICLConnectionInvocation#invoke
   */
  @Override
  public synchronized CLConnectionResponse invoke() {
	// The request is sent while this monitor is held. setResponse and the notify therefore block
	// until wait() releases it.
	mInvocation.invoke();
	try {
	  // A response set before the wait (on this thread) or a spurious wake-up needs no more waiting.
	  while (mResponse == null) {
	    this.wait();
	  }
    } catch (InterruptedException e) {
      // return whatever response is available, and keep the interrupt for the caller
      Thread.currentThread().interrupt();
    }
	// After an interrupt this may still be null.
	return mResponse;
  }
  
  synchronized void setResponse(CLConnectionResponse response) {
	this.mResponse = response;
  }
}
