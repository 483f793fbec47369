package com.ibm.mobile.services.data;

/**
 * Receives the result of an asynchronous call on one data object.
 */
public interface IBMObjectResult<T extends IBMDataObject> {
	public void onResult(T object);

	public void onError(IBMDataException error);
}
