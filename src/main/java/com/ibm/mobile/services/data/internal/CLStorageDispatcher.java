/*
 * Sends file-storage requests to a storage servlet under the host URL from CLClientManager's
 * params: list metadata, download, upload and delete. Each Sync method opens a ServerConnection,
 * calls it with the client id, and removes it in a finally block, so it leaves the tracking list
 * even when the call throws. Each Async method runs the matching Sync method on a shared pool of
 * four threads and reports to a callback. Sync methods and async tasks all lock the dispatcher
 * instance, so only one request reaches the server at a time despite the pool size.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class is in charge of passing requests from the Client SDK to the server.
 */
final class CLStorageDispatcher {

    /**
     * Connections now in use; guarded by the list's own monitor rather than the dispatcher lock.
     */
    private final ArrayList<ServerConnection> mConnections = new ArrayList<ServerConnection>();
    /**
     * Created lazily by getFileExecutor on the first async call and reused after that; read and
     * written only under mFileExecutorSync.
     */
    private ExecutorService mFileExecutor;
    private final Object mFileExecutorSync = new Object();

    /**
     * Holds the dispatcher lock for the whole network call, so it waits for any other sync request
     * or running async task.
     */
    synchronized List<IBMDataFile> getMetadatasSync() throws IBMDataFileException {

        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.getMetadatas(params.getClientId());
        } finally {
            removeConnection(connection);
        }
    }

    void getMetadatasAsync(final IMetadatasCallback callback) {
        try {
            // If the executor rejects the task, the catch below drops the request and the callback
            // is never invoked.
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Java monitors are reentrant, so getMetadatasSync can take this lock again
                    // from inside the block. Other pool threads block here until it is released,
                    // which means tasks run one at a time, though waiting tasks are not guaranteed
                    // to run in submission order.
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            List<IBMDataFile> metadatas = getMetadatasSync();
                            // With a null callback the result, or the error below, is discarded
                            // silently.
                            if (callback != null) {
                                callback.onSuccess(metadatas);
                            }
                        } catch (IBMDataFileException e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // the executor no longer accepts tasks
        }
    }

    /**
     * The request uses the client id from the current params, read fresh on each call.
     */
    synchronized IBMDataFile downloadFileSync(final IBMDataFile file) throws IBMDataFileException {

        final ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.downloadFile(params.getClientId(), file);
        } finally {
            removeConnection(connection);
        }
    }


    void downloadFileAsync(final IBMDataFile file, final IFileCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Same lock as downloadFileSync, which re-enters it.
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFile fileWithPayload = downloadFileSync(file);
                            if (callback != null) {
                                callback.onSuccess(fileWithPayload);
                            }
                        } catch (IBMDataFileException e) {
                            if (callback != null) {
                                // Not-found is detected from either a FileNotFoundException cause
                                // or HTTP 404. For example, an exception with code 404 calls
                                // onNotFound with the requested file, while code 500 goes to
                                // onError.
                                if ((e.getCause() instanceof FileNotFoundException) || e.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    callback.onNotFound(file);
                                }
                                else {
                                    callback.onError(e);
                                }
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // the executor no longer accepts tasks
        }
    }

    /**
     * Returns the file object produced by the server connection, not the argument passed in.
     */
    synchronized IBMDataFile uploadFileSync(final IBMDataFile file) throws IBMDataFileException {

        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.uploadFile(params.getClientId(), file);
        } finally {
            removeConnection(connection);
        }
    }

    void uploadFileAsync(final IBMDataFile file, final IFileUploadCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Serialized with all other requests through the dispatcher lock.
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFile fileWithPayload = uploadFileSync(file);
                            if (callback != null) {
                                callback.onSuccess(fileWithPayload);
                            }
                        } catch (IBMDataFileException e) {
                            // Uploads have no not-found branch; every failure goes to onError.
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // the executor no longer accepts tasks
        }
    }

    /**
     * Like the other Sync methods, it is safe to call from any thread, but it blocks while another
     * request holds the lock.
     */
    synchronized IBMDataFile deleteFileSync(final IBMDataFile file) throws IBMDataFileException {

        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.deleteFile(params.getClientId(), file);
        } finally {
            removeConnection(connection);
        }
    }

    void deleteFileAsync(final IBMDataFile file, final IFileCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFile fileWithPayload = deleteFileSync(file);
                            if (callback != null) {
                                callback.onSuccess(fileWithPayload);
                            }
                        } catch (IBMDataFileException e) {
                            if (callback != null) {
                                // Deleting a missing file is reported through onNotFound, using
                                // the same 404 test as downloads.
                                if ((e.getCause() instanceof FileNotFoundException) || e.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    callback.onNotFound(file);
                                }
                                else {
                                    callback.onError(e);
                                }
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // the executor no longer accepts tasks
        }
    }

    private ExecutorService getFileExecutor() {
        synchronized (mFileExecutorSync) {
            if (mFileExecutor == null) {
                // Four worker threads from the default factory; the lock taken in each task still
                // limits server work to one at a time.
                mFileExecutor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
            }
            return mFileExecutor;
        }
    }

    private ServerConnection createConnection() {
        ConnectionParams params = CLClientManager.getParams();
        // The servlet name is added as a path segment. For example, a host URL ending in /base
        // becomes .../base/ServletIBMCloudStorage.
        Uri.Builder uriBuilder = Uri.parse(params.getHostURL()).buildUpon();
        uriBuilder.appendPath("ServletIBMCloudStorage");
        ServerConnection connection = new ServerConnection(uriBuilder.build().toString(), 60000);
        
        synchronized (mConnections) {
            // Registered before being returned, so every connection created here is tracked until
            // removeConnection runs.
            mConnections.add(connection);
            return connection;
        }
    }

    private void removeConnection(ServerConnection connection) {
        // The null guard allows calls with a connection that was never created.
        if (connection != null) {
            synchronized (mConnections) {
                mConnections.remove(connection);
            }
        }
    }

    /**
     * Its methods are invoked on a pool thread, not the caller's thread.
     */
    public interface IMetadatasCallback {
        void onSuccess(List<IBMDataFile> fileList);

        void onError(IBMDataFileException error);
    }

    /**
     * Shared by download and delete; onNotFound receives the file that was requested.
     */
    public interface IFileCallback {
        void onSuccess(IBMDataFile file);

        void onNotFound(IBMDataFile file);

        void onError(IBMDataFileException error);
    }

    public interface IFileUploadCallback {
        void onSuccess(IBMDataFile file);

        void onError(IBMDataFileException error);
    }
}
