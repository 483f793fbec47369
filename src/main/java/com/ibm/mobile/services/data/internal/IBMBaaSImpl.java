package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMData;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data service's message stack: it knows the local services by name, makes their messages
 * and queues them for the connection, where the replies find them by their environment.
 */
public class IBMBaaSImpl extends IBMData {

	private static final long RETRY_DELAY = 1000;

	private final Timer retryTimer = new Timer("IBMBaaSImpl-retry", true);

	public IBMBaaSImpl() {
		super();
	}

	public void registerLocalService(DataServiceInstance service) {
		synchronized (mServices) {
			mServices.put(service.getServiceName(), service);
		}
	}

	public DataServiceMessage createMessage(String serviceName, DataServiceInstance service, String action,
			JSONObject payload, JSONCallback callback) {
		try {
			return new DataServiceMessage(new Message(serviceName, service.getMajor(), service.getMinor(), action,
					mEnvironmentFactory.newEnvironment(), payload), callback);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void sendMessage(DataServiceMessage message) {
		synchronized (mMessages) {
			mMessages.put(message.getEnvironment(), message);
		}
		processQueue();
	}

	/** Sends the message again a little later, as a new try. */
	public void retryRequestLater(final DataServiceMessage message) {
		message.retried();
		retryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage(message);
			}
		}, RETRY_DELAY);
	}
}
