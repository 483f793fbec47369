package com.ibm.mobile.services.data.internal;

import java.io.File;

/**
 * Keeps the observer of the current application directory, which watches its whole tree.
 */
class CLFileObserverManager {

	private CLFileObserver mRoot;
	private File mRootDirectory;

	/**
	 * The observer of the directory that holds f (the root observer for the application
	 * directory itself); null without an application directory.
	 */
	synchronized CLFileObserver findObserver(File f) {
		File appDirectory = CLClientManager.getFileManager().getAppDirectory();
		if (appDirectory == null) {
			return null;
		}
		if (mRoot == null || !appDirectory.equals(mRootDirectory)) {
			stopAllWatching();
			mRoot = new CLFileObserver(appDirectory);
			mRootDirectory = appDirectory;
		}
		return mRoot.findObserver(f);
	}

	synchronized void stopAllWatching() {
		if (mRoot != null) {
			mRoot.stopWatching();
			mRoot = null;
		}
	}
}
