/*
 * Keeps the app's local files in step with the cloud data layer: it reads files into CLFile
 * records (MD5 hash, MIME type, length, path relative to the app directory), writes and deletes
 * files, and walks the app directory into a path-keyed map. Each file operation first gets a
 * per-absolute-path lock object from getFileSync and runs inside it, so concurrent calls on one
 * path are serialized. Writes and deletes pause the CLFileObserver that CLClientManager finds for
 * the path, and restart it in a finally block only if it was watching before. getLocalFiles and
 * getFileMetaDataAndContents return nothing until setAppDirectory has supplied a directory.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manages the local file system
 */
final class CLFileManager {

	/**
	 * Lock key for one absolute path; two instances with the same path are equal, so the map can
	 * find the instance already handed out for that path.
	 */
	private static final class FileSync {

		private final String mId;

		FileSync(final String id) {
			mId = id;
		}

		@Override
		public boolean equals(final Object o) {
			// Requires exactly the same class and an equal path; null or any other type gives
			// false.
			return ((o != null) && getClass().equals(o.getClass())) ? (mId.equals(((FileSync) o).mId)) : false;
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public String toString() {
			return mId;
		}
	}

	private static final String CACHE_NAME = "CLCloudCache";

	/**
	 * Each key maps to a weak reference to itself: WeakHashMap holds keys weakly, and a strongly
	 * held value pointing at its key would keep the entry alive forever, so entries vanish once no
	 * thread holds that lock object.
	 */
	private final WeakHashMap<FileSync, WeakReference<FileSync>> mFileSyncMap = new WeakHashMap<FileSync, WeakReference<FileSync>>();

	private final File mMQTTPersistenceDirectory;

	private File mAppDirectory;

	/**
	 * Created on first use by getHash and reused; the synchronized getHash keeps threads from
	 * sharing it at once.
	 */
	private MessageDigest mMD5;

	CLFileManager(final Context ctx) {
		// Context.getDir creates the directory when missing; the check below recreates it if it is
		// still absent.
		mMQTTPersistenceDirectory = ctx.getDir(CACHE_NAME, Context.MODE_PRIVATE);

		if (!mMQTTPersistenceDirectory.exists()) {
			mMQTTPersistenceDirectory.mkdirs();
		}
	}

	/**
	 * Returns the MQTT persistance directory
	 */
	File getMQTTPersistenceDirectory() {
		return mMQTTPersistenceDirectory;
	}

	/**
	 * Returns the application's local directory
	 */
	File getAppDirectory() {
		// Recreates a deleted app directory so callers get one that exists; stays null until
		// setAppDirectory is called.
		if ((null != mAppDirectory) && (!mAppDirectory.exists())) {
			mAppDirectory.mkdirs();
		}

		return mAppDirectory;
	}

	void setAppDirectory(final File appDirectory) {
		mAppDirectory = appDirectory;
	}

	/**
	 * Returns the file objects in application's local directory
	 */
	Map<String, IBMDataFile> getLocalFiles() throws IBMDataFileException {
		// Keys are paths relative to the app directory; the map is empty when no app directory is
		// set.
		final HashMap<String, IBMDataFile> localFiles = new HashMap<String, IBMDataFile>();
		final File appDirectory = getAppDirectory();
		if (appDirectory != null) {
			getLocalFiles(localFiles, appDirectory.getAbsolutePath(), appDirectory);
		}
		return localFiles;
	}

	/**
	 * Returns the contents of the file
	 * 
	 * @param file
	 *            The file to be read
	 * @return File metadata and contents
	 * @throws IBMDataFileException
	 */
	CLFile getFileMetaDataAndContents(final File file) throws IBMDataFileException {
		final FileSync fileSync = getFileSync(file);
		CLFile result = null;

		synchronized (fileSync) {
			// Missing paths and directories give null rather than an exception, and getLocalFiles
			// skips null results.
			if (!(file.exists() && !file.isDirectory() && file.isFile())) {
				return null;
			}
			String md5 = null;
			int length = 0;
			final byte[] contents = getFileContents(file);
			if (contents != null) {
				length = contents.length;
				// An empty file gets "" from getHash and length 0.
				md5 = getHash(contents);
			}

			final File appDirectory = getAppDirectory();

			// Without an app directory no relative path can be formed, so the result stays null
			// even for an existing file.
			if (appDirectory != null) {
				String mimeType = null;
				final Uri uri = Uri.fromFile(file);
				if (null != uri) {
					// For example a URI ending in photo.jpg gives "jpg", which maps to
					// "image/jpeg"; an unknown extension leaves mimeType null.
					final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
					if (extension != null) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					}
				}

				final String path = CLFile.getPath(appDirectory, file);
				result = new CLFile(path, 0, 0, 0, md5, "", mimeType, length);
				result.setContents(contents);
			}
		}

		return result;
	}

	/**
	 * Writes the file. The file will be created if it does not exist.
	 */
	void writeFile(final byte[] contents, final File file) throws IBMDataFileException {
		final FileSync fileSync = getFileSync(file);

		synchronized (fileSync) {
			final CLFileObserverManager fileObserverManager = CLClientManager.getFileObserverManager();

			boolean restartObserver = false;
			// Finds the observer of the file's parent directory; null when no observer covers the
			// file.
			final CLFileObserver fileObserver = fileObserverManager.findObserver(file);

			/**
			 * Stop the file observer when handling update local file by CLC otherwise CLC will upload the same file again
			 * to the server
			 */
			try {
				if (fileObserver != null) {
					restartObserver = fileObserver.isWatching();
					fileObserver.stopWatching();
				}

				// Missing parent directories are made first; a failed mkdirs or createNewFile
				// raises IBMDataFileException naming the directory or file.
				if (!file.exists()) {
			    	final File directory = file.getParentFile();
			    	if (directory != null && !directory.exists()) {
			    		if (!directory.mkdirs()) {
			    			throw new IBMDataFileException("com.ibm.cloud.file", directory.getName());
			    		}
			    	} 
			    	if (!file.createNewFile()) {
			    		throw new IBMDataFileException("com.ibm.cloud.file", file.getName());
			    	}
				}

				BufferedOutputStream bufferedOutputStream = null;
				BufferedInputStream bufferedInputStream = null;
				try {
					bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(contents));
					// FileOutputStream truncates an existing file, so afterwards it holds exactly
					// the given contents.
					bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
					
					// Copies in 4096-byte chunks, e.g. 10000 bytes are written as 4096, 4096 and
					// 1808.
					final byte[] buffer = new byte[4096];
					int readCount = 0;
					while ( (readCount = bufferedInputStream.read(buffer)) != -1) {
						bufferedOutputStream.write(buffer, 0, readCount);
					}
				} finally {
					// Flushes before closing, and nested finally blocks still close output then
					// input if flush throws; if the output stream was never opened only the input
					// is closed.
					if(bufferedOutputStream != null) {
						try {
							bufferedOutputStream.flush();
						} finally {
							try {
								if(bufferedOutputStream != null) {
									bufferedOutputStream.close();
								}
							} finally {
								if(bufferedInputStream != null) {
									bufferedInputStream.close();
								}
							}
						}
					}
					else {
						if(bufferedInputStream != null) {
							bufferedInputStream.close();
						}
					}
				}
			} catch (final IOException ioException) {
				// IO failures are wrapped; the finally block below still restarts the observer.
				throw new IBMDataFileException("com.ibm.cloud.file", ioException);
			} finally {
				// Restarts only an observer that was watching when paused, so one already stopped
				// stays stopped.
				if ((fileObserver != null) && restartObserver) {
					fileObserver.startWatching();
				}
			}
		}
	}

	/**
	 * Removes a file
	 * 
	 * @param removeFiles
	 *            The list of removed file
	 * @param file
	 *            The file to be removed
	 * @throws IBMDataFileException
	 */
	void removeFile(final ArrayList<String> removeFiles, final File file) throws IBMDataFileException {
		// Recursion below takes each child's lock while the parent's is held, always in
		// parent-then-child order.
		final FileSync fileSync = getFileSync(file);
		synchronized (fileSync) {
			if (file.exists()) {
				if (file.isDirectory()) {
					// Children go first because File.delete fails on a non-empty directory.
					final File sub_files[] = file.listFiles();
					if (null != sub_files) {
						for (File child : sub_files) {
							removeFile(removeFiles, child);
						}
					}
				}

				boolean restartObserver = false;
				final CLFileObserverManager fileObserverManager = CLClientManager.getFileObserverManager();
				final CLFileObserver fileObserver = fileObserverManager.findObserver(file);
				boolean rc = true;

				/**
				 * Stop the file observer when handling update local file by CLC otherwise CLC will upload the same file again
				 * to the server
				 */
				try {
					if (fileObserver != null) {
						restartObserver = fileObserver.isWatching();
						fileObserver.stopWatching();
					}

					rc = file.delete();
				} finally {
					if ((fileObserver != null) && restartObserver) {
						fileObserver.startWatching();
					}
				}

				// Absolute paths are recorded children before parents; a failure throws after
				// earlier entries were already deleted and recorded, and a missing file adds
				// nothing.
				if (!rc) {
					throw new IBMDataFileException("com.ibm.cloud.file", file.getName());
				} else {
					removeFiles.add(file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns the shared lock object for the file
	 * 
	 * @param file
	 *            The file
	 * @return The lock object
	 */
	private FileSync getFileSync(final File file) {
		if (null == file) {
			throw new NullPointerException();
		}

		synchronized (mFileSyncMap) {
			// A fresh instance serves as lookup key; equality by path finds an existing entry.
			FileSync fileSync = new FileSync(file.getAbsolutePath());
			WeakReference<FileSync> fileSyncWeakRef = mFileSyncMap.get(fileSync);
			if (null == fileSyncWeakRef) {
				mFileSyncMap.put(fileSync, new WeakReference<FileSync>(fileSync));
			} else {
				// A cleared reference means the old instance is gone, so a new one replaces the
				// entry.
				fileSync = fileSyncWeakRef.get();
				if (null == fileSync) {
					fileSync = new FileSync(file.getAbsolutePath());
					mFileSyncMap.put(fileSync, new WeakReference<FileSync>(fileSync));
				}
			}

			// Every caller asking for the same path while the instance is reachable gets that one
			// object, so synchronizing on it excludes the others.
			return fileSync;
		}
	}

	/**
	 * Returns the MD5 hash value of the contents
	 */
	synchronized String getHash(final byte[] contents) throws IBMDataFileException {
		try {
			// Null or empty input returns "" without using the digest.
			if ((null == contents) || (0 == contents.length)) {
				return "";
			}

			if (null == mMD5) {
				mMD5 = MessageDigest.getInstance("MD5");
			}

			// Reset first because the digest object is shared between calls.
			mMD5.reset();
			mMD5.update(contents);
			final byte[] hash = mMD5.digest();
			final StringBuilder hexString = new StringBuilder(hash.length * 2);

			for (final byte element : hash) {
				// A byte formats as two unsigned hex digits, e.g. 10 gives "0a" and -16 gives
				// "f0"; MD5's 16 bytes thus give 32 characters.
				hexString.append(String.format("%02x", element));
			}

			// MD5 hash must be a string of 32 characters
			while (hexString.length() < 32) {
				hexString.insert(0, "0");
			}

			return hexString.toString();
		} catch (final Throwable error) {
			// Any Throwable, including a missing MD5 algorithm, is wrapped.
			throw new IBMDataFileException("com.ibm.cloud.file", error);
		}
	}

	/**
	 * Get local file objects under directory
	 * 
	 * @param localFiles
	 *            store local file objects
	 * @param mainDir
	 *            main directory
	 * @param dir
	 *            local directory
	 */
	private void getLocalFiles(final HashMap<String, IBMDataFile> localFiles, final String mainDir, final File dir) throws IBMDataFileException {
		// Locks the directory's path while listing it; nested directories are locked in walk
		// order.
		final FileSync fileSync = getFileSync(dir);

		synchronized (fileSync) {
			final File files[] = dir.listFiles();

			for (File file : files) {
				// invisible file, don't add to server
				if (file.isHidden()) {
					continue;
				}

				if (file.isDirectory()) {
					// recursively call local files for sub directory
					getLocalFiles(localFiles, mainDir, file);
				} else {
					// Entries that disappear between listing and reading come back null and are
					// left out.
					final CLFile clFile = getFileMetaDataAndContents(file);
					if (clFile != null) {
						localFiles.put(clFile.getPath(), clFile);
					}
				}
			}
		}
	}

	/**
	 * Returns file's content bytes
	 * 
	 * @param file
	 *            The file from which contents to be returned
	 * @return An array bytes of file
	 * @throws IBMDataFileException
	 */
	static byte[] getFileContents(final File file) throws IBMDataFileException {
		// Static and unlocked; callers lock the path. A missing or non-regular file raises an
		// exception with a resource-bundle message plus the file name.
		if ((!file.isFile()) || (!file.exists())) {
			final String message = ResBundle.getString(6) + " " + file.getName();
			throw new IBMDataFileException("com.ibm.cloud.file", message);
		}

		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedInputStream bufferedInputStream = null;
			BufferedOutputStream bufferedOutputStream = null;
			try {
				bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
				bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
				
				final byte[] buffer = new byte[4096];
				int readCount = 0;
				while ( (readCount = bufferedInputStream.read(buffer)) != -1) {
					bufferedOutputStream.write(buffer, 0, readCount);
				}
			} finally {
				if(bufferedOutputStream != null) {
					try {
						bufferedOutputStream.flush();
					} finally {
						try {
							if(bufferedOutputStream != null) {
								bufferedOutputStream.close();
							}
						} finally {
							if(bufferedInputStream != null) {
								bufferedInputStream.close();
							}
						}
					}
				}
				else {
					if(bufferedInputStream != null) {
						bufferedInputStream.close();
					}
				}
			}

			// The whole file is held in memory.
			return byteArrayOutputStream.toByteArray();
		} catch (final IOException exception) {
			throw new IBMDataFileException("com.ibm.cloud.file", exception);
		}
	}
}
