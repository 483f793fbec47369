package com.ibm.mobile.services.data;

import java.util.Map;

/**
 * Told of every data object's saves: a success, or a conflict with the server's copy.
 */
public interface IBMDataObjectDelegate {

	/** What the conflicting save met on the server: a newer version, or a deleted object. */
	public enum DataConflictType {
		SAVE, DELETE
	}

	public void saveSuccess(IBMDataObject object);

	/**
	 * The object now holds the server's copy; savedValues and dirtyValues are the changes it
	 * dropped, which reapplySaves can apply again.
	 */
	public void saveConflict(IBMDataObject object, DataConflictType type, Map<String, Object> savedValues,
			Map<String, Object> dirtyValues);
}
