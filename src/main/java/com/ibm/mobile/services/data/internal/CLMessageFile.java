/*
 * Carries a storage type and a list of files as a JSON payload encoded in UTF-16. The outgoing
 * constructor serializes the CLFile entries right away. A message built from a received payload is
 * decoded on the first call to getStorageType or files, and one parse fills both fields.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CLMessageFile extends CLMessage {

	private String mStorageType;
	private ArrayList<IBMDataFile> mFiles;

	/**
	 * Builds a message from a received payload; it is parsed lazily.
	 */
	CLMessageFile(String topic, byte[] payload) {
		super(topic, payload);
	}

	CLMessageFile(String topic, String storageType, List<IBMDataFile> files) throws IBMDataFileException {
		super(topic, null);
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("storagetype", storageType);
			JSONArray array = new JSONArray();
			jsonObj.put("files", array);
			for (IBMDataFile file : files) {
				// Each file must be a CLFile, because its own toJSON produces the entry.
				array.put(((CLFile) file).toJSON());
			}
			setPayload(jsonObj.toString().getBytes("UTF-16"));
		} catch (Exception e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e);
		}
	}

	public String getStorageType() throws IBMDataFileException {
		if (mStorageType == null) {
			buildFromJson();
		}
		return mStorageType;
	}

	public List<IBMDataFile> files() throws IBMDataFileException {
		if (mFiles == null) {
			buildFromJson();
		}
		return mFiles;
	}

	private void buildFromJson() throws IBMDataFileException {
		try {
			// The payload must be decoded with the same UTF-16 charset that was used to encode it.
			String payload = new String(getPayload(), "UTF-16");
			JSONObject jsonObj = (JSONObject) new JSONTokener(payload).nextValue();
			mStorageType = jsonObj.optString("storagetype");
			JSONArray array = jsonObj.optJSONArray("files");
			mFiles = new ArrayList<IBMDataFile>();
			for (int i = 0; i < array.length(); i++) {
				buildFiles((JSONObject) array.opt(i));
			}
		} catch (Exception e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e);
		}
	}

	private void buildFiles(JSONObject obj) {
		CLFile clFile = CLFile.fromJSON(obj);

		// Entries for which CLFile.fromJSON returns null are dropped, so the list can be shorter
		// than the JSON array.
		if (clFile != null) {
			mFiles.add(clFile);
		}
	}
}
