/*
 * Implements the data file system on top of a connected client manager. Every public method first
 * checks the connection and fails without it, either by throwing or by reporting an
 * IBMDataFileException. Local lookups build a CLFile from the app directory through the file
 * manager and then apply stored metadata from the database manager. sync and cloudFiles fetch
 * server metadata through the storage dispatcher and post each outcome to the UI thread. The
 * overloads that take contents reuse file(relativePath) and then attach contents, hash and size.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CLFileSystem implements IBMDataFileSystem {

	@Override
	public void sync(final IBMDataFileSynchronizeCallback callback) {
		CLClientManager mgr = CLClientManager.getManager();
		// Without a connection, the error is still posted to the UI thread, so callers get it the
		// same way as a server failure; a null callback just drops it.
		if (!mgr.connected()) {
			final IBMDataFileException error = new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
			CLClientManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onError(CLFileSystem.this, error);
					}
				}
			});
		} else {
			CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
			storageDispatcher.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {

				@Override
				public void onSuccess(List<IBMDataFile> files) {
					try {
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						// Server synchronization runs inside the dispatcher's success callback,
						// before anything is posted to the UI thread; only the result, or the
						// IBMDataFileException it throws, is delivered there.
						scm.synchronizeFilesWithServer(files);
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onResult(CLFileSystem.this);
								}
							}
						});
					} catch (final IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFileSystem.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onError(final IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onError(CLFileSystem.this, error);
							}
						}
					});
				}
			});
		}
	}

	@Override
	public IBMDataFile[] localFiles() throws IBMDataFileException {
		CLClientManager mgr = CLClientManager.getManager();
		if (!mgr.connected()) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
		}

		Map<String, IBMDataFile> dict = CLClientManager.getFileManager().getLocalFiles();
		// The map values are copied into a list so they can be sorted; each element is cast to
		// CLFile below, so the file manager's map must hold CLFile instances.
		ArrayList<IBMDataFile> localFiles = new ArrayList<IBMDataFile>(dict.values());
		CLDBManager dbManager = CLClientManager.getDBManager();
		IBMDataFile metadata;
		for (IBMDataFile file : localFiles) {
			metadata = dbManager.fetchMetadata(file.getPath());
			if (metadata != null) {
				((CLFile) file).setCreated(metadata.getCreated());
				((CLFile) file).setModified(metadata.getModified());
				((CLFile) file).setDeleted(metadata.getDeleted());
				((CLFile) file).setVersion(metadata.getVersion());
				((CLFile) file).setContentType(metadata.getContentType());
			}
		}
		// Ordering uses String.compareTo on the path, which is case-sensitive: "B.txt" sorts
		// before "a.txt" because 'B' is 66 and 'a' is 97.
		Collections.sort(localFiles, new Comparator<IBMDataFile>() {

			@Override
			public int compare(IBMDataFile f1, IBMDataFile f2) {
				return f1.getPath().compareTo(f2.getPath());
			}
		});
		return localFiles.toArray(new IBMDataFile[localFiles.size()]);
	}

	@Override
	public void cloudFiles(final IBMDataFileCloudCallback callback) {
		CLClientManager mgr = CLClientManager.getManager();
		if (!mgr.connected()) {
			final IBMDataFileException error = new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
			CLClientManager.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (callback != null) {
						callback.onError(CLFileSystem.this, error);
					}
				}
			});
		} else {
			CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
			storageDispatcher.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {

				@Override
				public void onSuccess(List<IBMDataFile> files) {
					// With no callback, the server list is discarded without being filtered or
					// sorted.
					if (callback != null) {
						final ArrayList<IBMDataFile> array = new ArrayList<IBMDataFile>();

						for (IBMDataFile file : files) {
							// Only entries whose deleted value is exactly 0 are returned, whereas
							// localFiles keeps entries with any deleted value.
							if (file.getDeleted() == 0) {
								array.add(file);
							}
						}
						Collections.sort(array, new Comparator<IBMDataFile>() {

							@Override
							public int compare(IBMDataFile f1, IBMDataFile f2) {
								return f1.getPath().compareTo(f2.getPath());
							}
						});
						CLClientManager.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (callback != null) {
									callback.onResult(CLFileSystem.this, array.toArray(new IBMDataFile[array.size()]));
								}
							}
						});
					}
				}

				@Override
				public void onError(final IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (callback != null) {
								callback.onError(CLFileSystem.this, error);
							}
						}
					});
				}
			});
		}
	}

	@Override
	public IBMDataFile fileWithIdentifier(String identifier) throws IBMDataFileException {
		CLClientManager mgr = CLClientManager.getManager();
		if (!mgr.connected()) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
		}
		Uri uri = Uri.parse(identifier);

		// scheme ("omni")
		String scheme = uri.getScheme();
		// Scheme and host are compared ignoring case, while the user id, app id and storage type
		// must match exactly.
		if (!"omni".equalsIgnoreCase(scheme)) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(10));
		}

		// userid
		ConnectionParams params = CLClientManager.getParams();
		String userInfo = uri.getUserInfo();
		if (!params.getUserId().equals(userInfo)) {
			// The rejected user info is appended after a space; StringBuffer renders a null value
			// as "null".
			throw new IBMDataFileException("com.ibm.cloud.file", new StringBuffer(ResBundle.getString(11)).append(" ").append(userInfo)
					.toString());
		}

		// host (IBMSync)
		String host = uri.getHost();
		if (!"IBMSync".equalsIgnoreCase(host)) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(10));
		}

		List<String> pathComponents = uri.getPathSegments();
		// At least two path segments are needed: the first is the app id and the second is the
		// storage type. Any extra segments are ignored.
		if (pathComponents.size() < 2) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(10));
		}

		// appid
		String urlPath = pathComponents.get(0);
		if (!params.getAppId().equals(urlPath)) {
			throw new IBMDataFileException("com.ibm.cloud.file", new StringBuffer(ResBundle.getString(12)).append(" ").append(urlPath)
					.toString());
		}

		// storage type
		IBMDataStorageProvider storage = mgr.getStorageProvider();
		String storageTypePath = pathComponents.get(1);
		if (!storage.getType().equals(storageTypePath)) {
			throw new IBMDataFileException("com.ibm.cloud.file", new StringBuffer(ResBundle.getString(13)).append(" ")
					.append(storageTypePath).toString());
		}

		String path = uri.getQueryParameter("path");
		// The relative path comes from the decoded path query parameter; an absent or empty value
		// is rejected before any file lookup.
		if (path == null || path.isEmpty()) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(14));
		}
		return file(path);
	}

	@Override
	public IBMDataFile file(String relativePath) throws IBMDataFileException {
		CLClientManager mgr = CLClientManager.getManager();
		if (!mgr.connected()) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
		}

		// The relative path is resolved against the app directory, and the containment test
		// compares canonical forms, so ".." segments and symbolic links are resolved before the
		// check.
		File localFile = new File(mgr.getAppDirectory(), relativePath);
		if (!isInsideDirectory(new File(mgr.getAppDirectory(), ""), localFile)) {
			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(10));
		}

		CLFileManager fileManager = CLClientManager.getFileManager();
		CLFile file = fileManager.getFileMetaDataAndContents(localFile);
		if (file == null) {
			// With no local file, a placeholder CLFile is built that holds the relative path and
			// zero, empty or null remaining fields. A path with no local copy therefore still
			// yields a file object, filled from stored metadata when the database has a record.
			file = new CLFile(relativePath, 0, 0, 0, "", "", null, 0.0);
		}
		CLDBManager dbManager = CLClientManager.getDBManager();
		IBMDataFile metadata = dbManager.fetchMetadata(relativePath);
		if (metadata != null) {
			file.setCreated(metadata.getCreated());
			file.setModified(metadata.getModified());
			file.setDeleted(metadata.getDeleted());
			file.setVersion(metadata.getVersion());
			file.setContentType(metadata.getContentType());
		}
		return file;
	}

	private static boolean isInsideDirectory(File baseDir, File target) throws IBMDataFileException {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator stops a sibling such as /data/app2 from matching the base
			// /data/app, while /data/app/x passes. The equals test accepts the directory itself,
			// as when relativePath is empty.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e);
		}
	}

	@Override
	public IBMDataFile file(String relativePath, byte[] contents) throws IBMDataFileException {
		CLFile file = (CLFile) file(relativePath);

		CLFileManager fileMgr = CLClientManager.getFileManager();
		// A null array gives an empty hash and size 0 instead of being hashed.
		file.setHash(contents != null ? fileMgr.getHash(contents) : "");
		file.setContents(contents);
		file.setSize(contents != null ? contents.length : 0);
		return file;
	}

	@Override
	public IBMDataFile file(String relativePath, File origFile) throws IBMDataFileException {
		CLFile file = (CLFile) file(relativePath);

		// A null origFile leaves the file exactly as file(relativePath) built it.
		if (origFile != null) {
			// The source file is read fully into memory; a null read result is treated like null
			// contents.
			byte[] contents = CLFileManager.getFileContents(origFile);
			CLFileManager fileMgr = CLClientManager.getFileManager();
			file.setHash(contents != null ? fileMgr.getHash(contents) : "");
			file.setContents(contents);
			file.setSize(contents != null ? contents.length : 0);
		}
		return file;
	}
}
