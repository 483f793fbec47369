/*
 * Keeps the app's local key-value preferences and its files under a per-user app directory in step
 * with a cloud storage service, and runs the connection that drives this syncing. Connecting sets
 * up a storage provider and the app directory. When the connection succeeds and live sync is on,
 * it fetches the cloud key values and file metadata and merges each with local state by walking
 * two lists sorted by key or path side by side. After that, either a message queue thread or a
 * ten-second polling timer starts; the timer polls for key values and files and runs the same
 * merges. Local preference edits reach the server through the preference-change listener, while
 * server values are written with that listener detached so they are not sent back. The mCloudFiles
 * cache and the local metadata database are updated together, and results and errors are posted to
 * the UI thread for the delegate or the connect callback.
 */
package com.ibm.mobile.services.data.internal;

import android.content.SharedPreferences;

import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.ibmstorageprovider.IBMCloudStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the preference listener so that this object can be registered on the app's
 * SharedPreferences; change() detaches and reattaches this same instance around writes that come
 * from the server.
 */
final class ServerConnectionManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Chooses whether change() writes values or deletes keys, and which delegate callback it fires
     * afterwards.
     */
    enum CLKeyValueStore {
        CLKeyValueStoreServerChange,
        CLKeyValueStoreServerRemove
    }

    /**
     * 1000 * 10 ms = 10 seconds, used by syncQueue as both the delay before the first polling run
     * and the period between runs.
     */
    private static final long SYNC_INTERVAL = 1000 * 10;

    /**
     * Lock guarding mMQThread and mSyncTimer, which are replaced or cleared from the connect
     * success callback, the message thread's error callback, syncQueue and disconnect, possibly on
     * different threads.
     */
    private final Object mThreadSynch = new Object();

    /**
     * Path-to-metadata cache of the last known cloud state, rebuilt at the start of each file sync
     * and kept current by setMetadatas and removeMetadatas; fileIsInCloud reads it to skip
     * uploads. All access in this class holds the map's own monitor.
     */
    private final HashMap<String, IBMDataFile> mCloudFiles = new HashMap<String, IBMDataFile>();

    /**
     * Null when no message thread has been started, after the thread reports a connect error, and
     * after disconnect.
     */
    private CLMessageQueueThread mMQThread;

    /**
     * Created only by syncQueue, when no host is configured or the message thread fails to
     * connect; cancelled and cleared on disconnect.
     */
    private Timer mSyncTimer;

    /**
     * Receives change and error notifications on the UI thread; may be null, and every use checks
     * for that first.
     */
    private IBMDataClientManagerCallback mDelegate;

    /**
     * Set to true only by a successful connect and to false only by a successful disconnect; sync
     * loops check it between steps so a disconnect that lands mid-sync stops the remaining work.
     */
    private boolean mConnected;

    /**
     * Pushes a local key value change or removal to the server
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {

        // Nothing is sent unless the shared connection manager reports a connection and live sync
        // is enabled; edits made while offline are not queued here.
        final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
        ConnectionParams parms = CLClientManager.getParams();
        if (connManager.connected() && parms.getLiveSync()) {
            // getAll() reflects the state after the edit, so a key that is still present was set
            // or changed, and a missing key was removed, which the else branch turns into a server
            // delete.
            Map<String, ?> keyValues = prefs.getAll();
            CLKeyValueDispatcher dispatcher = CLClientManager.getKeyValueDispatcher();
            if (keyValues != null && keyValues.containsKey(key)) {
                // A value that CLKeyValue.keyValue returns null for is not uploaded, and no error
                // is reported for it.
                CLKeyValue keyValue = CLKeyValue.keyValue(key, keyValues.get(key));
                if (keyValue != null) {
                    // The upload runs asynchronously; success is ignored, and only failures reach
                    // the delegate, posted to the UI thread.
                    dispatcher.uploadKeyValueAsync(keyValue, new CLKeyValueDispatcher.IKeyValueUploadCallback() {
                        @Override
                        public void onSuccess(IBMDataKeyValue keyValue) {
                            // no need to notify app of success
                        }

                        @Override
                        public void onError(final IBMDataFileException error) {
                            CLClientManager.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (connManager.getDelegate() != null) {
                                        connManager.getDelegate().onError(error);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // The delete is sent by key alone; a not-found reply from the server is treated as
                // already deleted.
                dispatcher.deleteKeyValueAsync(new CLKeyValue(key), new CLKeyValueDispatcher.IKeyValueCallback() {
                    @Override
                    public void onSuccess(IBMDataKeyValue keyValue) {
                        // no need to notify app of success
                    }

                    @Override
                    public void onNotFound(IBMDataKeyValue keyValue) {
                        // no need to do anything
                    }

                    @Override
                    public void onError(final IBMDataFileException error) {
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (connManager.getDelegate() != null) {
                                    connManager.getDelegate().onError(error);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    IBMDataClientManagerCallback getDelegate() {
        return mDelegate;
    }

    void setDelegate(IBMDataClientManagerCallback delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Returns list of all local data keys
     * @return array list of all local data keys
     */
    @SuppressWarnings("unchecked")
    private List<IBMDataKeyValue> getLocalKeyValues() {
        // Reads every preference entry and returns them sorted by key, the order the merge in
        // synchronizeKeyValuesWithServer relies on.
        SharedPreferences prefs = CLClientManager.getPreferences();
        ArrayList<IBMDataKeyValue> keyValues = new ArrayList<IBMDataKeyValue>();
        Map<String, ?> localKeyValues = prefs.getAll();
        Set<String> keys = localKeyValues.keySet();
        for (String key : keys) {
            // Entries that CLKeyValue.keyValue returns null for are left out, so they are neither
            // uploaded nor compared with the cloud.
            CLKeyValue keyValue = CLKeyValue.keyValue(key, localKeyValues.get(key));
            if (keyValue != null) {
                keyValues.add(keyValue);
            }
        }
        // The ordering must match the one applied to the cloud list (String.compareTo on the key);
        // if the two orders differed, the merge would treat matching keys as present on one side
        // only.
        Collections.sort(keyValues, new Comparator<IBMDataKeyValue>() {
            public int compare(IBMDataKeyValue kv1, IBMDataKeyValue kv2) {
                return kv1.getKey().compareTo(kv2.getKey());
            }
        });
        return keyValues;
    }

    /**
     * Synchronize local key values with cloud
     * 
     * @param cloudKeyValues
     *                The key values from cloud
     * @throws IBMDataFileException
     */
    void synchronizeKeyValuesWithServer(List<IBMDataKeyValue> cloudKeyValues) throws IBMDataFileException {
        // Holding the key-value dispatcher's monitor makes syncs started from the connect callback
        // and from the polling timer run through this method one at a time.
        CLKeyValueDispatcher dispatcher = CLClientManager.getKeyValueDispatcher();
        synchronized (dispatcher) {
            // Sorts the caller's list in place by key, in the same order as getLocalKeyValues.
            Collections.sort(cloudKeyValues, new Comparator<IBMDataKeyValue>() {
                public int compare(IBMDataKeyValue kv1, IBMDataKeyValue kv2) {
                    return kv1.getKey().compareTo(kv2.getKey());
                }
            });

            List<IBMDataKeyValue> localKeyValues = getLocalKeyValues();

            // Need to update server with local?
            ArrayList<IBMDataKeyValue> uploadKeyValues = new ArrayList<IBMDataKeyValue>();
            // Need to update local with cloud
            ArrayList<IBMDataKeyValue> setKeyValues = new ArrayList<IBMDataKeyValue>();
            // Need to delete local
            ArrayList<IBMDataKeyValue> removeKeyValues = new ArrayList<IBMDataKeyValue>();

            // Two-pointer merge: each step consumes the next local entry, the next cloud entry, or
            // both when their keys match. For example, with local [a, c] and cloud [b,
            // c(deleted)], a is uploaded, b is set locally, and c is removed locally.
            for ( int i = 0, j = 0; i < localKeyValues.size() || j < cloudKeyValues.size();) {
                IBMDataKeyValue localKeyValue = i < localKeyValues.size() ? localKeyValues.get(i) : null;
                IBMDataKeyValue cloudKeyValue = j < cloudKeyValues.size() ? cloudKeyValues.get(j) : null;

                int result = 0;
                // Once one list is used up, its side is null and the result is forced to 1 or -1,
                // so each remaining entry of the other list is handled as present on that side
                // only.
                if (localKeyValue == null)
                    result = 1;
                else if (cloudKeyValue == null)
                    result = -1;
                else
                    result = localKeyValue.getKey().compareTo(cloudKeyValue.getKey());

                if (result < 0) { // localKeyValue to the left
                    // A key present only locally is pushed to the server.
                    uploadKeyValues.add(localKeyValue);
                    i++;
                } else if (result == 0) { // sameKeyValues
                    // A cloud tombstone (nonzero deleted) wins over the local value and removes
                    // it; otherwise a differing value is replaced by the cloud's, and equal values
                    // need nothing.
                    if (cloudKeyValue.getDeleted() != 0 || !localKeyValue.isEqualValue(cloudKeyValue)) {
                        if (cloudKeyValue.getDeleted() != 0) {
                            removeKeyValues.add(localKeyValue);
                        } else {
                            // We have a conflict, so cloud wins!
                            setKeyValues.add(cloudKeyValue);
                        }
                    }
                    i++;
                    j++;
                } else if (result > 0) { // cloudKeyValue to the left
                    // A key present only in the cloud is copied locally, unless it is a tombstone,
                    // which has nothing to remove locally.
                    if (cloudKeyValue.getDeleted() == 0) {
                        setKeyValues.add(cloudKeyValue);
                    }
                    j++;
                }
            }

            // Applies the results in a fixed order: cloud values are written locally first, then
            // local-only keys are uploaded, then tombstoned keys are removed; change() detaches
            // the listener, so its writes do not trigger uploads.
            if (!setKeyValues.isEmpty()) {
                change(setKeyValues, CLKeyValueStore.CLKeyValueStoreServerChange);
            }

            for (IBMDataKeyValue keyValue : uploadKeyValues) {
                // Each upload runs on the calling thread; if one throws, the later uploads and the
                // removal step are skipped and the exception leaves this method.
                dispatcher.uploadKeyValueSync(keyValue);
            }

            if (!removeKeyValues.isEmpty()) {
                change(removeKeyValues, CLKeyValueStore.CLKeyValueStoreServerRemove);
            }
        }
    }

    /**
     * Stores keys and values in local data cache
     * 
     * @param keyValues
     *                The array of key values
     * @param change
     *                The instance of CLKeyValueStore
     * @throws IBMDataFileException
     */
    void change(List<IBMDataKeyValue> keyValues, CLKeyValueStore change) throws IBMDataFileException {
        // Holds the preferences object's monitor so that batches written through change() do not
        // interleave.
        SharedPreferences prefs = CLClientManager.getPreferences();
        synchronized (prefs) {
            final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
            // Detaching the listener keeps these server-originated writes from reaching
            // onSharedPreferenceChanged and being uploaded again; the finally block reattaches it
            // even if a write throws.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            // Names reported to the delegate once the batch is committed; it is final so the
            // posted runnable can capture it.
            final ArrayList<String> keys = new ArrayList<String>();
            SharedPreferences.Editor editor = prefs.edit();
            try {

                if (CLKeyValueStore.CLKeyValueStoreServerRemove == change) {
                    for (IBMDataKeyValue keyValue : keyValues) {
                        String key = keyValue.getKey();
                        // Null or empty keys are skipped; a key that is not stored locally is
                        // still reported as removed.
                        if (key != null && !key.isEmpty()) {
                            if (prefs.contains(key)) {
                                editor.remove(key);
                            }
                            keys.add(key);
                        }
                    }
                } else {
                    for (IBMDataKeyValue keyValue : keyValues) {
                        // setKeyValue throws on an unsupported value type, which ends the loop;
                        // the finally block still commits the edits made before that and reports
                        // the keys collected so far.
                        setKeyValue(editor, keyValue.getKey(), keyValue.getValue());
                        keys.add(keyValue.getKey());
                    }
                }
            } finally {
                // commit() writes synchronously; running it in finally means a partial batch is
                // still saved, the listener restored and the delegate notified before any
                // exception propagates.
                editor.commit();
                prefs.registerOnSharedPreferenceChangeListener(this);
                // Ask client to re-enumerate changes
                switch (change) {
                    case CLKeyValueStoreServerChange:
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (connManager.getDelegate() != null) {
                                    connManager.getDelegate().onKeyValuesChanged(keys.toArray(new String[keys.size()]));
                                }
                            }
                        });
                        break;
                    case CLKeyValueStoreServerRemove:
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (connManager.getDelegate() != null) {
                                    connManager.getDelegate().onKeyValuesRemoved(keys.toArray(new String[keys.size()]));
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Maps a server value to the matching typed SharedPreferences setter; a null or empty key is
     * ignored, and a value of an unsupported type raises an IBMDataFileException.
     */
    private void setKeyValue(SharedPreferences.Editor editor, String key, Object value) throws IBMDataFileException {
        if (key != null && !key.isEmpty()) {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) {
                // A JSON array is stored as a string set, so duplicates collapse and order is
                // lost; for example ["x", "y", "x"] becomes {x, y}.
                HashSet<String> set = new HashSet<String>();
                JSONArray array = (JSONArray) value;
                try {
                    for ( int i = 0; i < array.length(); i++) {
                        String item = array.getString(i);
                        set.add(item);
                    }
                } catch (JSONException e) {
                    // A JSONException raised while reading an item is wrapped, and nothing is
                    // stored for this key.
                    throw new IBMDataFileException("com.ibm.cloud.keyvalue", e);
                }
                editor.putStringSet(key, set);
            } else if (value instanceof Number) {
                // Float and Long keep their type, Double is narrowed to float and Integer kept as
                // int; any other Number type, such as Byte or BigDecimal, is rejected.
                Number number = (Number) value;
                if (number instanceof Float) {
                    editor.putFloat(key, (Float) number);
                } else if (number instanceof Double) {
                    // Lose precision here if it was a double
                    editor.putFloat(key, ((Double) number).floatValue());
                } else if (number instanceof Long) {
                    editor.putLong(key, (Long) number);
                } else if (number instanceof Integer) {
                    editor.putInt(key, (Integer) number);
                } else if (number instanceof Short) {
                    // SharedPreferences has no short setter, so a Short is widened and stored with
                    // putInt, and reads back as an int.
                    editor.putInt(key, ((Short) number).shortValue());
                } else {
                    // The exception carries the class name of the rejected value.
                    throw new IBMDataFileException("com.ibm.cloud.keyvalue", value.getClass().getName());
                }
            } else {
                throw new IBMDataFileException("com.ibm.cloud.keyvalue", value.getClass().getName());
            }
        }
    }

    /**
     * Synchronizes local file metadata with cloud
     * 
     * @param cloudFiles
     *                The array list of metadata
     * @throws IBMDataFileException
     */
    void synchronizeFilesWithServer(List<IBMDataFile> cloudFiles) throws IBMDataFileException {
        // Holding the storage dispatcher's monitor makes file syncs from the connect callback and
        // the polling timer run one at a time.
        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        synchronized (dispatcher) {
            // Sorts the caller's list in place by path, matching the comparator used for the local
            // list below.
            Collections.sort(cloudFiles, new Comparator<IBMDataFile>() {
                public int compare(IBMDataFile f1, IBMDataFile f2) {
                    return f1.getPath().compareTo(f2.getPath());
                }
            });

            // Replaces the whole cache with this listing, so fileIsInCloud checks during the rest
            // of this sync compare against the state just fetched.
            synchronized (mCloudFiles) {
                mCloudFiles.clear();
                for (IBMDataFile file : cloudFiles) {
                    mCloudFiles.put(file.getPath(), file);
                }
            }

            // The local-file map is looked up by path further down to decide which tombstones to
            // add.
            CLFileManager mgr = CLClientManager.getFileManager();
            Map<String, IBMDataFile> dict = mgr.getLocalFiles();
            ArrayList<IBMDataFile> localFiles = new ArrayList<IBMDataFile>(dict.values());

            CLDBManager dbManager = CLClientManager.getDBManager();
            // clear all content on local files
            for (IBMDataFile file : localFiles) {
                // don't need contents for comparisons, just metadata
                ((CLFile) file).setContents(null);

                // add in version, created, modified
                IBMDataFile metadata = dbManager.fetchMetadata(file.getPath());
                // When the database holds no record for a path, the file keeps the values returned
                // by getLocalFiles; a modified time of 0 later makes a hash mismatch resolve as an
                // upload.
                if (metadata != null) {
                    ((CLFile) file).setVersion(metadata.getVersion());
                    ((CLFile) file).setCreated(metadata.getCreated());
                    ((CLFile) file).setModified(metadata.getModified());
                }
            }

            // add in removed files metadata
            IBMDataFile[] removedFiles = dbManager.fetchRemovedMetadatas();
            // Tombstones from the database join the comparison, so deletions made locally while
            // offline can be carried to the cloud; a tombstone is skipped when a real file now
            // exists at the same path.
            for (IBMDataFile file : removedFiles) {
                // don't add in existing files
                if (!dict.containsKey(file.getPath())) {
                    localFiles.add(file);
                }
            }

            // Sorted with the same path comparator as the cloud list, which the merge below
            // requires.
            Collections.sort(localFiles, new Comparator<IBMDataFile>() {
                public int compare(IBMDataFile f1, IBMDataFile f2) {
                    return f1.getPath().compareTo(f2.getPath());
                }
            });

            // Need to update server with local?
            ArrayList<IBMDataFile> uploadFiles = new ArrayList<IBMDataFile>();
            // Need to update local with cloud
            ArrayList<IBMDataFile> setFiles = new ArrayList<IBMDataFile>();
            // Need to delete local
            ArrayList<IBMDataFile> removeFiles = new ArrayList<IBMDataFile>();
            // Need to delete cloud with local
            ArrayList<IBMDataFile> removeCloudFiles = new ArrayList<IBMDataFile>();

            // The same two-pointer merge as for key values, keyed by path, with a fourth outcome
            // list for deletions that must be sent to the cloud.
            for ( int i = 0, j = 0; i < localFiles.size() || j < cloudFiles.size();) {
                IBMDataFile localFile = i < localFiles.size() ? localFiles.get(i) : null;
                IBMDataFile cloudFile = j < cloudFiles.size() ? cloudFiles.get(j) : null;

                int result = 0;
                if (localFile == null)
                    result = 1;
                else if (cloudFile == null)
                    result = -1;
                else
                    result = localFile.getPath().compareTo(cloudFile.getPath());

                if (result < 0) { // localFile to the left
                    // A local tombstone with no cloud entry needs no server call, so only its
                    // record is dropped; a live local-only file is uploaded.
                    if (localFile.getDeleted() != 0) {
                        dbManager.deleteMetadata(localFile.getPath());
                    } else {
                        uploadFiles.add(localFile);
                    }
                    i++;
                } else if (result == 0) { // sameFiles
                    // Both tombstoned: drop the record. Deleted only in the cloud: delete the
                    // local file. Deleted only locally: delete in the cloud. Both live with
                    // different hashes: the later modified time wins, so local 2000 against cloud
                    // 1500 uploads, while local 1000 or 1500 against cloud 1500 downloads.
                    if (cloudFile.getDeleted() != 0) {
                        if (localFile.getDeleted() != 0) {
                            dbManager.deleteMetadata(localFile.getPath());
                        } else {
                            removeFiles.add(cloudFile);
                        }
                    } else {
                        if (localFile.getDeleted() != 0) {
                            removeCloudFiles.add(localFile);
                        } else {
                            if (!localFile.getHash().equals(cloudFile.getHash())) {
                                // Hash is different, what happened?
                                if (localFile.getModified() == 0) {
                                    // Can't determine, just add it to the server
                                    uploadFiles.add(localFile);
                                } else if (localFile.getModified() > cloudFile.getModified()) {
                                    // Modified in client after cloud, so upload file
                                    uploadFiles.add(localFile);
                                } else {
                                    // Modified in cloud after client, so download file
                                    setFiles.add(cloudFile);
                                }
                            }
                        }
                    }
                    i++;
                    j++;
                } else if (result > 0) { // cloudFile to the left
                    // A live file present only in the cloud is downloaded; a cloud-only tombstone
                    // needs nothing.
                    if (cloudFile.getDeleted() == 0) {
                        setFiles.add(cloudFile);
                    }
                    j++;
                }
            }

            // Runs downloads, then uploads, then cloud deletes, then local deletes; a failed
            // connected() check before any item returns at once, skipping all remaining steps.
            for (IBMDataFile file : setFiles) {
                if (!connected()) {
                    return;
                }
                File f = null;
                try {
                    // The download runs on this thread; an IBMDataFileException thrown here or by
                    // the file handling below goes to the catch block.
                    IBMDataFile returnedFile = dispatcher.downloadFileSync(file);
                    // One-element arrays let the UI runnable capture the path; exactly one of the
                    // two is filled, depending on whether the file existed before the write.
                    final String[] createFiles = new String[1];
                    final String[] updateFiles = new String[1];
                    
                    byte[] contents = returnedFile.getContents();
                    // resolveAppFile throws for a path that resolves outside the app directory, so
                    // such a download is never written to disk.
                    f = resolveAppFile(mgr, file.getPath());
                    // Checked before writing, so the delegate hears onFilesCreated for a new file
                    // and onFilesUpdated for an overwritten one.
                    boolean exists = f.exists();
                    mgr.writeFile(contents, f);
                    // Records the server's returned metadata in both the database and the cloud
                    // cache.
                    setMetadatas(Arrays.asList(new IBMDataFile[] { returnedFile }));
                    if (exists) {
                        updateFiles[0] = f.getAbsolutePath();
                    } else {
                        createFiles[0] = f.getAbsolutePath();
                    }
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (getDelegate() != null) {
                                if (createFiles[0] != null) {
                                    getDelegate().onFilesCreated(createFiles);
                                }
                                if (updateFiles[0] != null) {
                                    getDelegate().onFilesUpdated(updateFiles);
                                }
                            }
                        }
                    });
                } catch (IBMDataFileException error) {
                    // A FileNotFoundException cause or an HTTP 404 means the file is gone from the
                    // server: a local regular file is deleted along with its metadata, otherwise
                    // only the metadata is dropped. Any other error is rethrown and ends the whole
                    // sync.
                    if (error.getCause() instanceof FileNotFoundException || error.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        f = resolveAppFile(mgr, file.getPath());
                        if (f.exists() && !f.isDirectory()) {
                            removeLocalFiles(Arrays.asList(new IBMDataFile[] { file }));
                        } else {
                            removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
                        }
                    } else {
                        throw error;
                    }
                }
            }

            for (IBMDataFile file : uploadFiles) {
                if (!connected()) {
                    return;
                }
                // Each upload re-reads metadata and contents from disk, so a file deleted or
                // unreadable since the listing (null result or null contents) is skipped.
                CLFile f = mgr.getFileMetaDataAndContents(new File(mgr.getAppDirectory(), file.getPath()));
                if (f != null && f.getContents() != null) {
                    // Skips the upload when the cache already holds a live cloud entry with the
                    // same hash, for example one uploaded through uploadFile in the meantime.
                    if (!fileIsInCloud(f)) {
                        IBMDataFile newFile = dispatcher.uploadFileSync(f);
                        setMetadatas(Arrays.asList(new IBMDataFile[] { newFile }));
                    }
                }
            }

            for (IBMDataFile file : removeCloudFiles) {
                if (!connected()) {
                    return;
                }
                try {
                    // On success the stored record is removed; a not-found reply counts as already
                    // deleted and removes it too, while other errors are rethrown.
                    IBMDataFile f = dispatcher.deleteFileSync(file);
                    this.removeMetadatas(Arrays.asList(new IBMDataFile[] { f }));
                } catch (IBMDataFileException error) {
                    if (error.getCause() instanceof FileNotFoundException || error.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
                    } else {
                        throw error;
                    }
                }
            }

            // Local deletions run last; removeLocalFiles stops deleting once disconnected but
            // still clears the metadata of every listed file.
            if (!removeFiles.isEmpty()) {
                this.removeLocalFiles(removeFiles);
            }
        }
    }

    /**
     * Uploads one local file, typically after a local change, and does nothing while disconnected.
     * Metadata is written to the database before the upload starts, so a failed upload still
     * leaves a local record for the next file sync. Failures from reading the file or storing
     * metadata go to the delegate.
     */
    void uploadFile(File file) {

        if (this.connected()) {
            CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
            try {
                CLFileManager mgr = CLClientManager.getFileManager();
                CLFile f = mgr.getFileMetaDataAndContents(file);
                if (f != null) {
                    CLDBManager dbManager = CLClientManager.getDBManager();
                    dbManager.setMetadata(f);

                    // No request is sent when the cloud cache already has a live entry with the
                    // same hash.
                    if (!fileIsInCloud(f)) {
                        dispatcher.uploadFileAsync(f, new CLStorageDispatcher.IFileUploadCallback() {
                            @Override
                            public void onSuccess(IBMDataFile updatedFile) {
                                // The metadata the server returns replaces the local record and
                                // the cache entry.
                                setMetadatas(Arrays.asList(new IBMDataFile[] { updatedFile }));
                            }

                            @Override
                            public void onError(final IBMDataFileException error) {
                                CLClientManager.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (getDelegate() != null) {
                                            getDelegate().onError(error);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            } catch (final IBMDataFileException error) {
                CLClientManager.runOnUiThread(new Runnable() {
                    public void run() {
                        if (getDelegate() != null) {
                            getDelegate().onError(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts one asynchronous download per file and stops starting new ones once disconnected;
     * each completion writes the file, stores its metadata and notifies the delegate, without the
     * ordering of the full sync.
     */
    void downloadFiles(List<IBMDataFile> files) {

        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();

        for (IBMDataFile file : files) {
            if (!connected()) {
                break;
            }
            dispatcher.downloadFileAsync(file, new CLStorageDispatcher.IFileCallback() {
                @Override
                public void onSuccess(IBMDataFile updatedFile) {
                    try {
                        final String[] createFiles = new String[1];
                        final String[] updateFiles = new String[1];
                        byte[] contents = updatedFile.getContents();
                        // Checked again because the download completes later; if the connection
                        // dropped meanwhile, the contents are discarded and no metadata is
                        // written.
                        if (connected()) {
                            CLFileManager mgr = CLClientManager.getFileManager();
                            File f = resolveAppFile(mgr, updatedFile.getPath());
                            boolean exists = f.exists();
                            mgr.writeFile(contents, f);
                            setMetadatas(Arrays.asList(new IBMDataFile[] { updatedFile }));
                            if (exists) {
                                updateFiles[0] = f.getAbsolutePath();
                            } else {
                                createFiles[0] = f.getAbsolutePath();
                            }
                            CLClientManager.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getDelegate() != null) {
                                        if (createFiles[0] != null) {
                                            getDelegate().onFilesCreated(createFiles);
                                        }
                                        if (updateFiles[0] != null) {
                                            getDelegate().onFilesUpdated(updateFiles);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (IBMDataFileException error) {
                        final IBMDataFileException thrownError = error;
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getDelegate() != null) {
                                    getDelegate().onError(thrownError);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onNotFound(IBMDataFile file) {
                    try {
                        CLFileManager mgr = CLClientManager.getFileManager();
                        File f = resolveAppFile(mgr, file.getPath());
                        if (f.exists() && !f.isDirectory()) {
                            removeLocalFiles(Arrays.asList(new IBMDataFile[] { file }));
                        } else {
                            removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
                        }
                    } catch (final IBMDataFileException error) {
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getDelegate() != null) {
                                    getDelegate().onError(error);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Marks the file as deleted in the metadata database with the current time in milliseconds,
     * then asks the server to delete it. If no record exists, a zero-valued CLFile is created so
     * the tombstone can still be stored. If the server delete fails, the tombstone stays, and a
     * later file sync either deletes the cloud copy or drops the record.
     */
    void removeCloudFile(String path) throws IBMDataFileException {

        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        CLDBManager dbManager = CLClientManager.getDBManager();

        IBMDataFile file = null;
        try {
            file = dbManager.fetchMetadata(path);
            if (file == null) {
                file = new CLFile(path, 0L, 0L, 0L, "", "", null, 0.0);
            }
            ((CLFile) file).setDeleted(new Date().getTime());
            dbManager.setMetadata(file);
        } catch (IBMDataFileException e) {
            final IBMDataFileException error = e;
            CLClientManager.runOnUiThread(new Runnable() {
                public void run() {
                    if (getDelegate() != null) {
                        getDelegate().onError(error);
                    }
                }
            });
        }

        dispatcher.deleteFileAsync(file, new CLStorageDispatcher.IFileCallback() {
            // Success and not-found both end with the record and cache entry removed, since either
            // way the file is no longer in the cloud.
            @Override
            public void onSuccess(IBMDataFile file) {
                removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
            }

            @Override
            public void onNotFound(IBMDataFile file) {
                removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
            }

            @Override
            public void onError(final IBMDataFileException error) {
                CLClientManager.runOnUiThread(new Runnable() {
                    public void run() {
                        if (getDelegate() != null) {
                            getDelegate().onError(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes each listed file under the app directory, with mgr.removeFile collecting the paths
     * it removed. Deleting stops once disconnected, but metadata is then cleared for every listed
     * file, and the delegate hears only about paths that were actually removed.
     */
    void removeLocalFiles(List<IBMDataFile> files) throws IBMDataFileException {
        final ArrayList<String> removeFiles = new ArrayList<String>();
        for (IBMDataFile clFile : files) {
            if (!connected()) {
                break;
            }
            CLFileManager mgr = CLClientManager.getFileManager();
            // An IBMDataFileException from resolveAppFile ends the method before any metadata is
            // cleared.
            File f = resolveAppFile(mgr, clFile.getPath());
            mgr.removeFile(removeFiles, f);
        }

        removeMetadatas(files);
        if (!removeFiles.isEmpty()) {
            CLClientManager.runOnUiThread(new Runnable() {
                public void run() {
                    if (getDelegate() != null) {
                        getDelegate().onFilesRemoved(removeFiles.toArray(new String[removeFiles.size()]));
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless a host is set and live sync is on; otherwise it throws when the message
     * thread is missing or no longer alive.
     */
    void subscribe(String topicName) throws IBMDataFileException {
        ConnectionParams params = CLClientManager.getParams();
        if (params.getHost() != null && params.getLiveSync()) {
            synchronized (mThreadSynch) {
                if (mMQThread == null || !mMQThread.isAlive()) {
                    throw new IBMDataFileException("com.ibm.cloud.mqtt", ResBundle.getString(2));
                }
                mMQThread.subscribe(topicName);
            }
        }
    }

    /**
     * Performs the synchronous part of connecting and then hands off to the asynchronous
     * connection dispatcher. Errors thrown before the hand-off reach the callback through the code
     * after the try block; later errors arrive through the dispatcher callbacks. On success it
     * starts the initial sync, the file watcher, and either the message thread or the polling
     * timer.
     */
    private void connectInternal(final Map<String, Object> parameters, IBMDataStorageProvider storageProvider,
            final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {
        IBMDataFileException error;
        final CLClientManager mgr = CLClientManager.getManager();
        ConnectionParams params = CLClientManager.getParams();
        try {
            // Without a provider, a default IBMCloudStorageProvider is created and connected with
            // the given parameters; a caller-supplied provider is used as is and must already
            // report connected.
            if (storageProvider == null) {
                storageProvider = new IBMCloudStorageProvider();
                storageProvider.connect(parameters);
            }

            if (!storageProvider.connected()) {
                throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(5));
            }

            params.fromDictionary(parameters);
            mgr.setProvider(storageProvider);

            CLFileManager fileManager = CLClientManager.getFileManager();
            // App directory = filesDir/<lowercased user id>/<provider type>; for example user id
            // "User1" with type "cloud" gives filesDir/user1/cloud, keeping users and providers
            // apart.
            fileManager.setAppDirectory(new File(new File(CLClientManager.getFilesDir(), params.getUserId()
                    .toLowerCase()), storageProvider.getType()));

            CLConnectionDispatcher connectionDispatcher = CLClientManager.getConnectionDispatcher();
            connectionDispatcher.connect(new CLConnectionDispatcher.IConnectionCallback() {
                @Override
                public void onSuccess() {
                    // The flag is set before the sync steps below, because those steps check
                    // connected() and would otherwise stop at once.
                    mConnected = true;

                    ConnectionParams params = CLClientManager.getParams();

                    // The connect callback hears onResult as soon as the connection is up, before
                    // the initial sync has finished.
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onResult(mgr);
                            }
                        }
                    });

                    // With live sync off, the connection is only marked as up: no initial sync,
                    // file watching, message thread or timer.
                    if (params.getLiveSync()) {
                        CLKeyValueDispatcher keyValueDispatcher = CLClientManager.getKeyValueDispatcher();
                        // Key values and file metadata are fetched concurrently; sync failures
                        // here go to the connect callback rather than to the delegate.
                        keyValueDispatcher.getKeyValuesAsync(new CLKeyValueDispatcher.IKeyValuesCallback() {
                            @Override
                            public void onSuccess(List<IBMDataKeyValue> keyValues) {
                                try {
                                    synchronizeKeyValuesWithServer(keyValues);
                                } catch (final IBMDataFileException error) {
                                    CLClientManager.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (callback != null) {
                                                callback.onError(mgr, error);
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
                                            callback.onError(mgr, error);
                                        }
                                    }
                                });
                            }
                        });

                        CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
                        storageDispatcher.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {
                            @Override
                            public void onSuccess(List<IBMDataFile> files) {
                                try {
                                    synchronizeFilesWithServer(files);
                                } catch (final IBMDataFileException error) {
                                    CLClientManager.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (callback != null) {
                                                callback.onError(mgr, error);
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
                                            callback.onError(mgr, error);
                                        }
                                    }
                                });
                            }
                        });

                        // Starts watching the app directory, if an observer is registered for it,
                        // so local file changes are picked up.
                        CLFileObserver observer = CLClientManager.getFileObserverManager()
                                .findObserver(CLClientManager.getManager().getAppDirectory());
                        if (observer != null) {
                            observer.startWatching();
                        }

                        // Without a host, changes are polled every 10 seconds; with a host, a
                        // message queue thread is started and, if it fails to connect, is cleared
                        // and replaced by polling.
                        if (params.getHost() == null || params.getHost().isEmpty()) {
                            syncQueue();
                        } else {
                            synchronized (mThreadSynch) {
                                CLFileManager fileMgr = CLClientManager.getFileManager();
                                mMQThread = new CLMessageQueueThread(params, fileMgr.getMQTTPersistenceDirectory()
                                        .getAbsolutePath(), new CLMessageQueueThread.ICLMQCallback() {
                                    @Override
                                    public void onConnectError(IBMDataFileException error) {
                                        synchronized (mThreadSynch) {
                                            // Clearing the field under the lock makes subscribe()
                                            // throw instead of using a thread that failed to
                                            // connect.
                                            mMQThread = null;
                                        }

                                        syncQueue();
                                    }

                                    @Override
                                    public void onDisconnectError(final IBMDataFileException error) {
                                        CLClientManager.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(mgr, error);
                                                }
                                            }
                                        });
                                    }
                                });
                                mMQThread.start();
                            }
                        }
                    }
                }

                @Override
                public void onError(final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onError(mgr, error);
                            }
                        }
                    });
                }
            });

            // Returns once the asynchronous connect is under way, so the error handling after the
            // try block runs only when a step before the hand-off threw.
            return;
        } catch (IBMDataFileException e) {
            error = e;
        }

        final IBMDataFileException error1 = error;
        CLClientManager.runOnUiThread(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onError(mgr, error1);
                }
            }
        });
    }

    /**
     * If already connected, it disconnects first and reconnects from the disconnect callback; if
     * the disconnect fails, the error goes to the caller's callback and no reconnect happens.
     */
    void connect(final Map<String, Object> parameters, final IBMDataStorageProvider storageProvider,
            final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {

        if (!connected()) {
            connectInternal(parameters, storageProvider, callback);
        } else {
            disconnect(new IBMDataClientManager.IBMDataClientManagerConnectionCallback() {
                @Override
                public void onResult(IBMDataClientManager mgr) {
                    connectInternal(parameters, storageProvider, callback);
                }

                @Override
                public void onError(final IBMDataClientManager mgr, final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onError(mgr, error);
                            }
                        }
                    });
                }

            });
        }
    }

    boolean connected() {
        return mConnected;
    }

    /**
     * Cancels any earlier timer so only one poller runs, and starts a timer that first fires after
     * SYNC_INTERVAL and then every SYNC_INTERVAL. A single Timer runs its tasks one at a time, so
     * polling runs do not overlap each other.
     */
    private void syncQueue() {
        synchronized (mThreadSynch) {
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
            }

            mSyncTimer = new Timer();
        }
        mSyncTimer.schedule(new TimerTask() {
            public void run() {
                // Each run syncs key values and then files, rechecking connected() around each
                // network fetch; a key-value failure is reported to the delegate and the file sync
                // is still attempted.
                if (connected()) {
                    try {
                        CLKeyValueDispatcher keyValueDispatcher = CLClientManager.getKeyValueDispatcher();
                        List<IBMDataKeyValue> keyValues = keyValueDispatcher.getKeyValuesSync();
                        if (connected()) {
                            synchronizeKeyValuesWithServer(keyValues);
                        }
                    } catch (final IBMDataFileException error) {
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getDelegate() != null) {
                                    getDelegate().onError(error);
                                }
                            }
                        });
                    }
                    if (connected()) {
                        try {
                            CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
                            List<IBMDataFile> files = storageDispatcher.getMetadatasSync();
                            if (connected()) {
                                synchronizeFilesWithServer(files);
                            }
                        } catch (final IBMDataFileException error) {
                            CLClientManager.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getDelegate() != null) {
                                        getDelegate().onError(error);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, SYNC_INTERVAL, SYNC_INTERVAL);
    }

    /**
     * When not connected, onResult is posted at once. Otherwise, once the dispatcher disconnects,
     * the flag is cleared first so running sync loops stop, then watchers, the timer and the
     * message thread are stopped and the database is closed. A database close failure is reported
     * through onError, but teardown continues and onResult is still posted, so the callback can
     * receive both.
     */
    void disconnect(final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {
        if (!connected()) {
            CLClientManager.runOnUiThread(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onResult(CLClientManager.getManager());
                    }
                }
            });
        } else {
            CLConnectionDispatcher connectionDispatcher = CLClientManager.getConnectionDispatcher();
            connectionDispatcher.disconnect(new CLConnectionDispatcher.IConnectionCallback() {
                @Override
                public void onSuccess() {
                    mConnected = false;

                    CLClientManager.getFileObserverManager().stopAllWatching();

                    synchronized (mThreadSynch) {
                        if (mSyncTimer != null) {
                            mSyncTimer.cancel();
                            mSyncTimer = null;
                        }

                        if (mMQThread != null) {
                            mMQThread.stopExecution();
                            mMQThread = null;
                        }
                    }

                    try {
                        try {
                            CLDBManager dbManager = CLClientManager.getDBManager();
                            dbManager.close();
                        } catch (Throwable error) {
                            // Any Throwable from closing the database is wrapped so that it
                            // reaches the callback as an IBMDataFileException.
                            throw new IBMDataFileException("com.ibm.cloud.database", error);
                        }
                    } catch (final IBMDataFileException error) {
                        CLClientManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (callback != null) {
                                    callback.onError(CLClientManager.getManager(), error);
                                }
                            }
                        });
                    }

                    CLFileManager mgr = CLClientManager.getFileManager();
                    // Clears the app directory and the client id, host and port, so the next
                    // connect must supply them again through the parameters.
                    mgr.setAppDirectory(null);

                    ConnectionParams params = CLClientManager.getParams();
                    params.setClientId(null);
                    params.setHost(null);
                    params.setPort(0);

                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onResult(CLClientManager.getManager());
                            }
                        }
                    });
                }

                @Override
                public void onError(final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onError(CLClientManager.getManager(), error);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Resolves a server path under the app directory using canonical paths and accepts it only if
     * it is the directory itself or lies beneath it. For example, with base /d/u/t, the path
     * "../x" resolves to /d/u/x and is rejected. The trailing separator on the prefix stops
     * /d/u/t2 from passing as inside /d/u/t; a failure to canonicalize is wrapped too.
     */
    private File resolveAppFile(CLFileManager mgr, String path) throws IBMDataFileException {
        File base = mgr.getAppDirectory();
        File f = new File(base, path);
        try {
            // With no app directory set, the empty-path File's canonical path, the process working
            // directory, serves as the base.
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String filePath = f.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
                throw new IBMDataFileException("com.ibm.cloud.storage", path);
            }
        } catch (IOException e) {
            throw new IBMDataFileException("com.ibm.cloud.storage", e);
        }
        return f;
    }

    /**
     * True only when the cache has an entry for the same path that is not a tombstone and has the
     * same hash as the local file; a null file returns false.
     */
    private boolean fileIsInCloud(CLFile localFile) {
        synchronized (mCloudFiles) {
            if (localFile != null) {
                IBMDataFile cloudFile = mCloudFiles.get(localFile.getPath());
                if (cloudFile != null) {
                    if (cloudFile.getDeleted() == 0 && localFile.getHash().equals(cloudFile.getHash())) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Writes each file's metadata to the database and then caches it; a file whose database write
     * fails is left out of the cache.
     */
    void setMetadatas(List<IBMDataFile> files) {
        CLDBManager dbManager = CLClientManager.getDBManager();
        synchronized (mCloudFiles) {
            for (IBMDataFile file : files) {
                try {
                    // A failure for one file is reported and the remaining files are still processed
                    dbManager.setMetadata(file);
                    mCloudFiles.put(file.getPath(), file);
                } catch (final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Removes each path from the cache before deleting its database record, so the cache entry is
     * gone even if the database delete fails.
     */
    void removeMetadatas(List<IBMDataFile> files) {
        CLDBManager dbManager = CLClientManager.getDBManager();
        synchronized (mCloudFiles) {
            for (IBMDataFile file : files) {
                mCloudFiles.remove(file.getPath());
                try {
                    // A failure for one file is reported and the remaining files are still processed
                    dbManager.deleteMetadata(file.getPath());
                } catch (final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        public void run() {
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            }
        }
    }
}
