package com.ibm.mobile.services.data.file.internal;

/**
 * A built request: invoke() sends it and waits for its response.
 */
public interface ICLConnectionInvocation {
	CLConnectionResponse invoke();
}
