package com.ibm.mobile.services.data;

import java.util.List;

/**
 * Receives the objects that a query found.
 */
public interface IBMQueryResult<T extends IBMDataObject> {
	public void onResult(List<T> objects);

	public void onError(IBMDataException error);
}
