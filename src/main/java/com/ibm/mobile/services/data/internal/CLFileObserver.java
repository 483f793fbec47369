/*
 * Watches a local directory tree and mirrors its changes to the cloud: each observer covers one
 * directory and keeps child observers for its subdirectories keyed by absolute path, forming a
 * tree under mMainDirectory. startWatching builds and starts children for the current
 * subdirectories except the MQTT persistence directory, and stopWatching stops and clears that
 * tree. onEvent turns written, created, moved and deleted entries into uploadFile or
 * removeCloudFile calls on the ServerConnectionManager, adding or dropping child observers as
 * directories appear and go. CLFileManager uses findObserver to pause the right observer around
 * its own writes.
 */
package com.ibm.mobile.services.data.internal;

import android.os.FileObserver;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Observe the file system
 */
final class CLFileObserver extends FileObserver {

	private final File mMainDirectory;

	private final Map<String, CLFileObserver> m_Directories;

	private boolean mWatching;

	CLFileObserver(final File f) {
		super(f.getAbsolutePath());

		m_Directories = new HashMap<String, CLFileObserver>();
		mMainDirectory = f;
	}

	CLFileObserver findObserver(final File f) {
		if (f == null) {
			return null;
		}

		File file = f;
		// A regular file resolves to its parent directory; a directory or a missing path is looked
		// up as given.
		if (!file.isDirectory() && file.isFile()) {
			file = file.getParentFile();
		}

		if (file.equals(mMainDirectory)) {
			return this;
		}

		synchronized (m_Directories) {
			CLFileObserver result = m_Directories.get(file);
			if (null == result) {
				// Searches child subtrees in turn and stops at the first match; null when no
				// observer covers the path.
				for (final CLFileObserver directory : m_Directories.values()) {
					result = directory.findObserver(file);
					if (null != result) {
						break;
					}
				}
			}

			return result;
		}
	}

	synchronized boolean isWatching() {
		return mWatching;
	}

	@Override
	public synchronized void startWatching() {
		// Does nothing if already watching or the directory is gone, so repeated calls create no
		// duplicate children.
		if (!isWatching() && mMainDirectory.exists()) {
			final CLFileManager mgr = CLClientManager.getFileManager();

			synchronized (m_Directories) {
				// create all subdirectories
				final File[] files = mMainDirectory.listFiles();
				if (null != files) {
					for (final File element : files) {
						// The MQTT persistence directory is left out so its writes never trigger
						// uploads.
						if (element.isDirectory() && !element.equals(mgr.getMQTTPersistenceDirectory())) {
							m_Directories.put(element.getAbsolutePath(), new CLFileObserver(element));
						}
					}
				}
			}

			// mWatching is set only after this observer and all its children have started.
			super.startWatching();

			synchronized (m_Directories) {
				// recursively start watching for subfolders
				for (final CLFileObserver fileObserver : m_Directories.values()) {
					fileObserver.startWatching();
				}
			}

			mWatching = true;
		}
	}

	@Override
	public synchronized void stopWatching() {
		// Children are discarded, so the next startWatching rebuilds them from what is on disk.
		synchronized (m_Directories) {
			// recursively stop watching for subfolders
			for (final CLFileObserver fileObserver : m_Directories.values()) {
				fileObserver.stopWatching();
			}
			m_Directories.clear();
		}

		super.stopWatching();

		mWatching = false;
	}


	@Override
	public void onEvent(final int event, final String path) {
		final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
		// While disconnected, events are dropped and those changes are not uploaded by this
		// observer.
		if ((null == path) || (!connManager.connected())) {
			return;
		}

		final CLFileManager mgr = CLClientManager.getFileManager();

		// FileObserver passes the name relative to the watched directory.
		final File file = new File(mMainDirectory, path);
		if (file.equals(mgr.getMQTTPersistenceDirectory())) {
			return;
		}

		// A newly created file is only uploaded when it is not empty;
		// its written contents are uploaded on CLOSE_WRITE
		if((event & FileObserver.CLOSE_WRITE) != 0) {
			// Event bits are tested in the order CLOSE_WRITE, CREATE, DELETE/MOVED_FROM, MOVED_TO,
			// so a mask with several bits runs only the first matching branch.
			if((!file.isDirectory()) && (file.isFile())) {
				connManager.uploadFile(file);
			}
		} else if ((event & FileObserver.CREATE) != 0) {
			if (file.isDirectory()) {
				/**
				 * Always add watcher for sub-directory to make sure all events of folder is handled
				 */
				synchronized (m_Directories) {
					final String absoluteFilePath = file.getAbsolutePath();
					final CLFileObserver fileObserver = m_Directories.get(absoluteFilePath);

					// A repeated CREATE keeps the observer already running.
					if (null == fileObserver) {
						final CLFileObserver subDirectoryObserver = new CLFileObserver(file);
						m_Directories.put(absoluteFilePath, subDirectoryObserver);
						subDirectoryObserver.startWatching();
					}
				}
			}
			else {
				if (file.isFile() && (file.length() > 0)) {
					connManager.uploadFile(file);
				}
			}
		} else if(((event & FileObserver.DELETE) != 0) || ((event & FileObserver.MOVED_FROM) != 0)) {
			synchronized (m_Directories) {
				final String absoluteFilePath = file.getAbsolutePath();
				final CLFileObserver fileObserver = m_Directories.get(absoluteFilePath);

				// are we watching deleted directory ? this is just in case
				if (null != fileObserver) {
					// The removed subdirectory's observer tree is stopped before being dropped.
					fileObserver.stopWatching();
					m_Directories.remove(absoluteFilePath);
				}
			}
			
			try {
				// The cloud path is relative to the app directory; a failure goes to the delegate,
				// if one is set, on the UI thread.
				connManager.removeCloudFile(CLFile.getPath(mgr.getAppDirectory(), file.getAbsoluteFile()));
			} catch (final IBMDataFileException error) {
				CLClientManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != connManager.getDelegate()) {
							connManager.getDelegate().onError(error);
						}
					}
				});
			}
		} else if ((event & FileObserver.MOVED_TO) != 0) {
			if (file.isDirectory()) {
				synchronized (m_Directories) {
					final String absoluteFilePath = file.getAbsolutePath();
					final CLFileObserver fileObserver = m_Directories.get(absoluteFilePath);
					// Any old observer is replaced so the new one is built from the moved
					// directory's current contents.
					if (null != fileObserver) {
						fileObserver.stopWatching();
						m_Directories.remove(absoluteFilePath);
					}

					/**
					 * Always add watcher for sub-directory to make sure all events of folder is handled
					 */
					final CLFileObserver subDirectoryObserver = new CLFileObserver(file);
					m_Directories.put(absoluteFilePath, subDirectoryObserver);
					subDirectoryObserver.startWatching();
				}

				// A directory moved in is reported by one event for the directory itself, so its
				// whole tree is uploaded here.
				uploadFiles(file);

			} else if (file.isFile()) {
				connManager.uploadFile(file);
			}
		}
	}

	private void uploadFiles(final File directory) {
		final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
		final File[] files = directory.listFiles();

		// Uploads every regular file at any depth, hidden ones included.
		for(File file : files){
			if (file.isDirectory()) {
				uploadFiles(file);
			} else if (file.isFile()) {
				connManager.uploadFile(file);
			}
		}
	}
}
