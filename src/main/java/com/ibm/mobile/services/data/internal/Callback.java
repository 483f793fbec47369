package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import java.util.List;

/**
 * Receives the objects that a request gave, or its error.
 */
public interface Callback<T> {
	public void onResult(List<T> objects);

	public void onError(IBMDataException error);
}
