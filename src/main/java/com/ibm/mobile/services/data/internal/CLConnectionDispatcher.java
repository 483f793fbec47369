/*
 * Runs connect and disconnect on one single-thread executor, so they run one at a time in the
 * order they were asked for. Each builds a fresh ServerConnection from createConnection. connect
 * stores the server's client id and MQTT host and port in the shared ConnectionParams from
 * CLClientManager. disconnect and the key/value requests then read that client id back. Callbacks
 * run on the executor thread, not the caller's.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers this client with the storage server, and ends the registration, off the calling thread.
 */
final class CLConnectionDispatcher {

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	interface IConnectionCallback {
		void onSuccess();

		void onError(IBMDataFileException error);
	}

	/** The storage server of the connection parameters' host, with a 60 s timeout. */
	static ServerConnection createConnection() {
		Uri.Builder uriBuilder = Uri.parse(CLClientManager.getParams().getHostURL()).buildUpon();
		uriBuilder.appendPath("ServletIBMCloudStorage");
		return new ServerConnection(uriBuilder.build().toString(), 60000);
	}

	void connect(final IConnectionCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ConnectionParams params = CLClientManager.getParams();
					ServerConnection.ConnectResult result = createConnection().connect(
							CLClientManager.getManager().getStorageProvider(), params.getUserId(), params.getAppId());
					// The params are filled in before onSuccess, so the callback and later
					// requests see the new client id and broker address.
					params.setClientId(result.mClientId);
					params.setHost(result.mMQTTHost);
					params.setPort(result.mMQTTPort);
					callback.onSuccess();
				} catch (IBMDataFileException e) {
					callback.onError(e);
				}
			}
		});
	}

	void disconnect(final IConnectionCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Ends the registration under the client id that connect stored.
					createConnection().disconnect(CLClientManager.getParams().getClientId());
					callback.onSuccess();
				} catch (IBMDataFileException e) {
					callback.onError(e);
				}
			}
		});
	}
}
