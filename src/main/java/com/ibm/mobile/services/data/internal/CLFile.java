/*
 * CLFile holds one synced file's metadata (path, timestamps, hash, version, size, content type)
 * and an optional in-memory byte buffer, and it converts that metadata to and from a flat JSON
 * record. upload, download and remove first check that the client manager is connected, then pass
 * the work to the storage dispatcher. When the dispatcher calls back, the method copies the
 * returned metadata into this object's mutable fields and writes or removes the local copy under
 * the app directory. It then updates the stored metadata through the server connection manager and
 * reports to the caller's callback on the UI thread. A failure at any of these steps is turned
 * into callback.onError, also on the UI thread, and every callback call is skipped when the
 * callback is null.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class CLFile implements IBMDataFile
{
	/**
	 * Parts of the URI built by getIdentifier: the scheme, the host appended to the user id in the
	 * authority, and the query keys and version value.
	 */
	static final String IBM_FILE_SCHEME = "omni";
	static final String IBM_FILE_HOST = "IBMSync";
	static final String IBM_FILE_QUERY_VERSION_VALUE = "1";
	static final String IBM_FILE_QUERY_VERSION_KEY = "version";
	static final String IBM_FILE_QUERY_PATH_KEY = "path";
	
	/* JSON storage format is:
	 * {"path":string, "created":long, "modified":long, "deleted":long, "hash":string, "version":string, "contenttype":string, "size":double}
	 */
	static CLFile fromJSON(JSONObject jsonObj)
	{
		// Returns null when the record has no "path". Other keys fall back to org.json defaults: 0
		// for the longs, an empty string for the strings, and NaN for a missing size. An empty
		// content type becomes DEFAULT_CONTENT_TYPE in the constructor.
		CLFile file = null;
		final String path  = jsonObj.optString("path", null);
		if (path != null)
		{
			final long created = jsonObj.optLong("created");
			final long modified = jsonObj.optLong("modified");
			final long deleted = jsonObj.optLong("deleted");
			final String hash = jsonObj.optString("hash");
			final String version = jsonObj.optString("version");
			final double size = jsonObj.optDouble("size");
			final String contentType = jsonObj.optString("contenttype");
 		     
			file = new CLFile(path, created, modified, deleted, hash, version, contentType, size);
		}
		return file;
	}

	/**
	 * Used by the constructor whenever the given content type is null or empty.
	 */
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
		
	/**
	 * Joins a relative path onto the app directory and rejects it unless the canonical result lies
	 * strictly inside that directory. For example, "../x" canonicalises outside the directory and
	 * throws, and so does "." because it resolves to the base itself. An IOException from
	 * canonicalisation is rethrown as IBMDataFileException.
	 */
	private static File resolveInAppDirectory(CLFileManager mgr, String path) throws IBMDataFileException {
		final File f = new File(mgr.getAppDirectory(), path);
		String base;
		String target;
		try {
			// Canonicalising the base the same way as the target means symlinks and dot segments
			// are resolved on both sides before the prefix is compared.
			base = new File(mgr.getAppDirectory(), ".").getCanonicalPath();
			target = f.getCanonicalPath();
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e.getMessage());
		}
		// The trailing separator stops a sibling such as "/data/app2" from matching the base
		// "/data/app".
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IBMDataFileException("com.ibm.cloud.file", "invalid file path: " + path);
		}
		return f;
	}

	/**
	 * Strips the app directory plus one separator character from an absolute path. For example,
	 * app dir "/a/b" and file "/a/b/c/d.txt" give "c/d.txt". When the app directory string is not
	 * found, the absolute path is returned unchanged.
	 */
	static String getPath(File appDirectory, File fullPath) {
		String appDirectoryPath = appDirectory.getAbsolutePath();
		String path = fullPath.getAbsolutePath();
		int index = path.indexOf(appDirectoryPath);
		if (index >= 0) {
			path = path.substring(appDirectoryPath.length() + 1);
		}
		return path;
	}
	
	
	/* Fields */
	private final String mPath;
	/**
	 * Computed once in the constructor from the client manager's app directory at that moment; it
	 * is not recomputed if the path would resolve differently later.
	 */
	private final String mFullPath;
	private long mCreated;
	private long mModified;
	private long mDeleted;
	private String mHash;
	private String mVersion;
	private double mSize;
	private String mContentType;
	
	
	/**
	 * Not part of the JSON record. It stays null until setContents, a cached download or a network
	 * download fills it.
	 */
	private byte[] 		mContents;
	
	CLFile(final String path, final long created, final long modified, final long deleted, final String hash, final String version, final String contentType, final double size) {
		mPath = path;
		// Requires CLClientManager.getManager() to be usable whenever a CLFile is constructed,
		// including from fromJSON.
		mFullPath = new File(CLClientManager.getManager().getAppDirectory(), mPath).getAbsolutePath();
		this.mCreated = created;
		this.mModified = modified;
		this.mDeleted = deleted;
		this.mHash = hash;
		this.mVersion = version;
		// A null or empty content type falls back to the default; setContentType, by contrast,
		// rejects only null.
		this.mContentType = (contentType == null || contentType.isEmpty()) ? DEFAULT_CONTENT_TYPE : contentType;
		this.mSize = size;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getIdentifier()
	 */
	@Override
	public String getIdentifier()
	{
    	ConnectionParams params = CLClientManager.getParams();
    	String userId = "";
    	try
        {
            userId = URLEncoder.encode(params.getUserId(), "UTF-8" );
        } catch( UnsupportedEncodingException ex )
        {
            userId = params.getUserId();
        }

    	String host = IBM_FILE_HOST;
    	try
    	{
    		host = URLEncoder.encode(IBM_FILE_HOST, "UTF-8");
    	} catch( UnsupportedEncodingException ex )
    	{
    		
    	}

    	IBMDataStorageProvider storage = CLClientManager.getManager().getStorageProvider();
    	
    	final Uri.Builder builder = Uri.EMPTY.buildUpon();
    	builder.scheme(IBM_FILE_SCHEME);
    	
        final StringBuffer authority = new StringBuffer( userId );
       	if (host != null) {
        	authority.append("@").append(host);
        }
        
    	// encodedAuthority is used because the user id and host are already encoded. appendPath
    	// and appendQueryParameter encode their own arguments, so the app id, storage type and
    	// file path are escaped by the builder.
    	builder.encodedAuthority(authority.toString());
    	builder.appendPath(params.getAppId());
    	builder.appendPath(storage.getType());
    	builder.appendQueryParameter(IBM_FILE_QUERY_VERSION_KEY, IBM_FILE_QUERY_VERSION_VALUE);
    	builder.appendQueryParameter(IBM_FILE_QUERY_PATH_KEY, getPath());
      	final Uri identity = builder.build();
    	return identity.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getFullPath()
	 */
	@Override
	public String getFullPath() 	{ return mFullPath;	}

	/**
	 * get path to file for this {@link IBMDataFile}
	 * @return
	 * 		path to file for this {@link IBMDataFile}
	 */
	@Override
	public String getPath() 	{ return mPath;	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getCreated()
	 */
	@Override
	public long getCreated() 	{ return mCreated; }

	/**
	 * Package-private setters let code in this package update metadata without going through the
	 * public interface.
	 */
	void setCreated(long created) 	{ this.mCreated = created; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getModified()
	 */
	@Override
	public long getModified() 	{ return mModified;	}

	void setModified(long modified) 	{ this.mModified = modified; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getDeleted()
	 */
	@Override
	public long getDeleted() 	{ return mDeleted; }

	void setDeleted(long deleted) 	{ this.mDeleted = deleted; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getHash()
	 */
	@Override
	public String getHash() 	{ return mHash; }

	/**
	 * set the hash for this file
	 * @param hash
	 * 		new hash value for this file
	 */
	void setHash(String hash) 	{ this.mHash = hash; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getVersion()
	 */
	@Override
	public String getVersion() 	{ return mVersion; }

	void setVersion(String version) 	{ this.mVersion = version; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getSize()
	 */
	@Override
	public double getSize() 	{ return mSize; }
	
	void setSize(double size) 	{ this.mSize = size; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getContentType()
	 */
	@Override
	public String getContentType() 	{ return mContentType; }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#setContentType(java.lang.String)
	 */
	@Override
	public void setContentType(String contentType) {
		// Null is rejected here, while an empty string is stored as given, with no default
		// substitution.
		if (contentType == null) {
			throw new IllegalArgumentException("contentType=null");
		}
		this.mContentType = contentType;
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#getContents()
	 */
	@Override
	public byte[] getContents() throws IBMDataFileException
	{
		// Returns the field itself, so a caller sees null before any contents are set, and a
		// change made to the returned array changes this object's buffer.
		return mContents;
	}
	
	void setContents(byte[] contents)
	{
		this.mContents = contents;
	}
	
	/**
	 * Writes the same keys that fromJSON reads, leaving out the contents. With org.json, putting a
	 * null value drops the key, so a null hash reads back as an empty string.
	 */
	public JSONObject toJSON() throws JSONException
    {
     	final JSONObject jsonObj = new JSONObject();
     	jsonObj.put("path", getPath());
     	jsonObj.put("created", getCreated());
     	jsonObj.put("modified", getModified());
     	jsonObj.put("deleted", getDeleted());
     	jsonObj.put("hash", getHash());
     	jsonObj.put("version", getVersion());
     	jsonObj.put("size", getSize());
     	jsonObj.put("contenttype", getContentType());
     	return jsonObj;
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#upload(com.ibm.mobile.services.data.IBMDataFile.IBMDataFileCallback)
	 */
	@Override
	public void upload(final IBMDataFileCallback callback)
	{
		// A lost connection throws into the outer catch, which reports onError on the UI thread
		// without contacting the dispatcher.
		try
		{
    		final CLClientManager mgr = CLClientManager.getManager();
    		
    		if (!mgr.connected())
    		{
    			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
    		}

			
			// cannot upload empty file
			if (mContents == null || mContents.length == 0) {
				// Nothing is sent when there are no bytes; the caller receives onNotFound instead
				// of an error.
				CLClientManager.runOnUiThread ( new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onNotFound(CLFile.this);
						}
					}
				});
				return;
			}
			
			final CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.uploadFileAsync(this, new CLStorageDispatcher.IFileUploadCallback() {
				@Override
				public void onSuccess(final IBMDataFile file) {
					try {
						// Server-returned metadata replaces this object's fields before the local
						// write, so the callback later receives the updated values.
						CLFile.this.mCreated = file.getCreated();
			        	CLFile.this.mModified = file.getModified();
			        	CLFile.this.mDeleted = file.getDeleted();
			        	CLFile.this.mHash = file.getHash();
			        	CLFile.this.mVersion = file.getVersion();
			        	CLFile.this.mSize = file.getSize();
			        	CLFile.this.mContentType = file.getContentType();
			        	
						// One-element arrays let the UI-thread runnable read whichever slot was
						// filled; exactly one slot is set, and that slot decides whether the
						// delegate hears "created" or "updated".
						final String[] createFiles = new String[1];
						final String[] updateFiles = new String[1];
						
						// The local copy is written from this object's own buffer, which is the
						// same data that was uploaded.
						final byte[]contents = CLFile.this.getContents();
						final CLFileManager mgr =  CLClientManager.getFileManager();
						// The server-returned path is confined to the app directory; a path that
						// escapes it throws and ends in onError.
						File f = resolveInAppDirectory(mgr, file.getPath());
						// Existence is checked before writeFile, because after the write the file
						// would always exist and every upload would look like an update.
						boolean exists = f.exists();
						//need to write the file
						mgr.writeFile(contents, f);

						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						
						// Metadata is stored only after the local write succeeds, so a write
						// failure leaves the stored metadata untouched.
						scm.setMetadatas(Arrays.asList(new IBMDataFile[] {file}));
						
						if (exists) {
							updateFiles[0] = f.getAbsolutePath();
						} else {
							createFiles[0] = f.getAbsolutePath();
						}
						
						// The delegate is notified before the caller's callback, and both calls
						// run on the UI thread.
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (scm.getDelegate() != null)  {
									if (createFiles[0] != null) {
										scm.getDelegate().onFilesCreated(createFiles);
									}
									if (updateFiles[0] != null) {
										scm.getDelegate().onFilesUpdated(updateFiles);
									}
								}
								
				        		if (callback != null)  {
			        				callback.onResult( CLFile.this);
				        		}
							}
						});				
					}catch (final IBMDataFileException error) {
						// Failures while resolving or writing the local file, or while storing
						// metadata, reach the caller as onError with this object, not the server's
						// file.
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
							if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onError(final IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {
						public void run() {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}
			});
		} catch( final IBMDataFileException error )
		{
			CLClientManager.runOnUiThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#download(com.ibm.mobile.services.data.IBMDataFile.IBMDATAFILE_REQUEST_POLICY, com.ibm.mobile.services.data.IBMDataFile.IBMDataFileCallback)
	 */
	@Override
	public void download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY policy, final IBMDataFileCallback callback)
	{
		try
		{
    		final CLClientManager mgr = CLClientManager.getManager();
    		
    		if (!mgr.connected())
    		{
    			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
    		}

			
        	// With the cached policy, a locally stored file is returned without a network call,
        	// refreshing only the hash, contents, size and content type. Timestamps and version
        	// keep their current values. When no local file is found, execution falls through to
        	// the network download.
        	if (IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists == policy) {
        		//check local cache
        		final CLFileManager fileManager =  CLClientManager.getFileManager();
        		final CLFile file = fileManager.getFileMetaDataAndContents(new File(getFullPath()));
        		
        		if (file != null) {
		        	this.mHash = file.getHash();
		        	this.mContents = file.getContents();
		        	// Size comes from the cached byte count, for example 1024 bytes gives 1024.0,
		        	// or 0 when the cached contents are null.
		        	this.mSize = (this.mContents!= null ? this.mContents.length : 0);
		        	this.mContentType = file.getContentType();
		        	CLClientManager.runOnUiThread ( new Runnable() {
						@Override
						public void run() {
		                	if (callback != null)  {
		                		callback.onResult(CLFile.this);
		                	}
						}
		        	});
	        		return;
		        }
        	}
			
			
			final CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.downloadFileAsync(this, new CLStorageDispatcher.IFileCallback() {
				@Override
				public void onSuccess(final IBMDataFile file) {
					try {
						CLFile.this.mCreated = file.getCreated();
			        	CLFile.this.mModified = file.getModified();
			        	CLFile.this.mDeleted = file.getDeleted();
			        	CLFile.this.mHash = file.getHash();
			        	// Unlike upload, download also keeps the downloaded bytes in memory so
			        	// getContents returns them afterwards.
			        	CLFile.this.mContents = file.getContents();
			        	CLFile.this.mVersion = file.getVersion();
			        	CLFile.this.mSize = file.getSize();
			        	CLFile.this.mContentType = file.getContentType();
			        	
						final String[] createFiles = new String[1];
						final String[] updateFiles = new String[1];
						
						// The cast assumes the dispatcher passes back a CLFile.
						final byte[]contents = ((CLFile)file).getContents();
						final CLFileManager mgr =  CLClientManager.getFileManager();
						File f = resolveInAppDirectory(mgr, file.getPath());
						// Checked before the write, as in upload, to choose between the created
						// and updated delegate events.
						boolean exists = f.exists();
						//need to write the file
						mgr.writeFile(contents, f);

						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						
						scm.setMetadatas(Arrays.asList(new IBMDataFile[] {file}));
						
						if (exists) {
							updateFiles[0] = f.getAbsolutePath();
						} else {
							createFiles[0] = f.getAbsolutePath();
						}
						
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (scm.getDelegate() != null)  {
									if (createFiles[0] != null) {
										scm.getDelegate().onFilesCreated(createFiles);
									}
									if (updateFiles[0] != null) {
										scm.getDelegate().onFilesUpdated(updateFiles);
									}
								}
								
			        				if (callback != null) {
			        					callback.onResult( CLFile.this);
			        				}
							}
						});				
					}catch (final IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
				        		if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
					
				}

				// The server no longer has the file. If a regular local file exists, it is removed
				// together with its local state; if the path is missing or is a directory, only
				// the stored metadata is dropped.
				@Override
				public void onNotFound(final IBMDataFile file)
				{
					try {
						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						final CLFileManager mgr =  CLClientManager.getFileManager();
						final File f = new File(mgr.getAppDirectory(), file.getPath());
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] {file}));
						} else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] {file}));
						}
						
						// After the local cleanup, the caller still receives onNotFound instead of
						// onResult.
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onNotFound( CLFile.this);
								}
							}
						});				
					}catch (final IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}

				}
				
				@Override
				public void onError(final IBMDataFileException error) {
					// Dispatcher errors are passed through unchanged and reported against this
					// object.
					CLClientManager.runOnUiThread(new Runnable() {
						public void run() {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}
			});
		} catch( final IBMDataFileException error )
		{
			CLClientManager.runOnUiThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.mobile.services.data.IBMDataFile#remove(com.ibm.mobile.services.data.IBMDataFile.IBMDataFileCallback)
	 */
	@Override
	public void remove(final IBMDataFileCallback callback)
	{
		try
		{
    		final CLClientManager mgr = CLClientManager.getManager();
			
    		if (!mgr.connected())
    		{
    			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
    		}

			
			final CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			// A successful delete and a not-found reply do the same local cleanup; the only
			// difference is that the caller receives onResult or onNotFound.
			dispatcher.deleteFileAsync(this, new CLStorageDispatcher.IFileCallback() {
				@Override
				public void onSuccess(final IBMDataFile file)
				{
					try {
						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						final CLFileManager mgr =  CLClientManager.getFileManager();
						final File f = new File(mgr.getAppDirectory(), file.getPath());
						// A regular file on disk is removed along with its state; otherwise, for a
						// missing path or a directory, only the metadata entry is cleared.
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] {file}));
						} else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] {file}));
						}
						
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onResult( CLFile.this);
								}
							}
						});				
					}catch (final IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onNotFound(final IBMDataFile file)
				{
					try {
						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						final CLFileManager mgr =  CLClientManager.getFileManager();
						final File f = new File(mgr.getAppDirectory(), file.getPath());
						// Same cleanup as a successful delete, so a file already gone from the
						// server is still removed locally.
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] {file}));
						} else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] {file}));
						}
						
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onNotFound( CLFile.this);
								}
							}
						});				
					}catch (final IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}
				
				@Override
				public void onError(final IBMDataFileException error) {
					// A dispatcher error leaves the local file and the stored metadata as they
					// were.
					CLClientManager.runOnUiThread(new Runnable() {
		        		public void run () {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}
			});
		} catch( final IBMDataFileException error )
		{
			// Covers the not-connected case, which is detected before any request is made.
			CLClientManager.runOnUiThread(new Runnable() {
        		public void run () {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
	}
}
