/*
 * Each synchronous method builds a fresh ServerConnection and passes the client id that
 * CLConnectionDispatcher.connect stored in CLClientManager's params. The synchronous methods and
 * the queued tasks take the same lock, so this dispatcher has at most one request to the storage
 * server in flight. Asynchronous callbacks run on the executor thread.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passes the key/value requests to the storage server, one connection a request. The
 * asynchronous ones run off the calling thread and hold the dispatcher's lock, callback included.
 */
final class CLKeyValueDispatcher {

	/**
	 * One thread, so asynchronous requests run in the order they were queued.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	interface IKeyValuesCallback {
		void onSuccess(List<IBMDataKeyValue> keyValues);

		void onError(IBMDataFileException error);
	}

	interface IKeyValueUploadCallback {
		void onSuccess(IBMDataKeyValue keyValue);

		void onError(IBMDataFileException error);
	}

	interface IKeyValueCallback {
		void onSuccess(IBMDataKeyValue keyValue);

		void onNotFound(IBMDataKeyValue keyValue);

		void onError(IBMDataFileException error);
	}

	synchronized List<IBMDataKeyValue> getKeyValuesSync() throws IBMDataFileException {
		return CLConnectionDispatcher.createConnection().getKeyValues(CLClientManager.getParams().getClientId());
	}

	synchronized IBMDataKeyValue uploadKeyValueSync(IBMDataKeyValue keyValue) throws IBMDataFileException {
		return CLConnectionDispatcher.createConnection().uploadKeyValue(CLClientManager.getParams().getClientId(), keyValue);
	}

	synchronized IBMDataKeyValue deleteKeyValueSync(IBMDataKeyValue keyValue) throws IBMDataFileException {
		return CLConnectionDispatcher.createConnection().deleteKeyValue(CLClientManager.getParams().getClientId(), keyValue);
	}

	void getKeyValuesAsync(final IKeyValuesCallback callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onSuccess(getKeyValuesSync());
				} catch (IBMDataFileException e) {
					callback.onError(e);
				}
			}
		});
	}

	void uploadKeyValueAsync(final IBMDataKeyValue keyValue, final IKeyValueUploadCallback callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onSuccess(uploadKeyValueSync(keyValue));
				} catch (IBMDataFileException e) {
					callback.onError(e);
				}
			}
		});
	}

	void deleteKeyValueAsync(final IBMDataKeyValue keyValue, final IKeyValueCallback callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onSuccess(deleteKeyValueSync(keyValue));
				} catch (IBMDataFileException e) {
					// A key that is already gone counts as not found. This is either a
					// FileNotFoundException cause, which HttpURLConnection raises when reading a
					// 404 reply, or the code 404. onNotFound then gets the key/value that was
					// passed in, not a server result.
					if (e.getCause() instanceof FileNotFoundException || e.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						callback.onNotFound(keyValue);
					} else {
						callback.onError(e);
					}
				}
			}
		});
	}

	/**
	 * The task runs inside this object's lock. The synchronized sync methods it calls re-enter
	 * that lock, because Java monitors are reentrant. A callback must not wait for another
	 * asynchronous result: that task cannot start on the single thread until this one returns.
	 */
	private void execute(final Runnable task) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (CLKeyValueDispatcher.this) {
					task.run();
				}
			}
		});
	}
}
