package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the broker's notifications of this storage type: changed files are downloaded, unless
 * the local copy already has their contents; deleted files are removed; key/values are changed or
 * removed in the preferences.
 */
class HandlerDelegate {

	private static final String DELETE = "/notifyClientDelete";

	void onMessageArrived(CLMessage msg) throws IBMDataFileException {
		ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
		String storageType = CLClientManager.getManager().getStorageProvider().getType();
		boolean delete = msg.getTopic().endsWith(DELETE);
		if (msg instanceof CLMessageFile && storageType.equals(((CLMessageFile) msg).getStorageType())) {
			List<IBMDataFile> files = ((CLMessageFile) msg).files();
			if (delete) {
				scm.removeLocalFiles(files);
				return;
			}
			List<IBMDataFile> changed = new ArrayList<IBMDataFile>();
			for (IBMDataFile file : files) {
				if (file.getDeleted() == 0
						&& !file.getHash().equals(CLClientManager.getManager().getFileSystem().file(file.getPath()).getHash())) {
					changed.add(file);
				}
			}
			scm.downloadFiles(changed);
		} else if (msg instanceof CLMessageKeyValue && storageType.equals(((CLMessageKeyValue) msg).getStorageType())) {
			scm.change(((CLMessageKeyValue) msg).keyValues(), delete ? ServerConnectionManager.CLKeyValueStore.CLKeyValueStoreServerRemove
					: ServerConnectionManager.CLKeyValueStore.CLKeyValueStoreServerChange);
		}
	}
}
