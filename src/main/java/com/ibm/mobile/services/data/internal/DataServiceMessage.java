package com.ibm.mobile.services.data.internal;

/**
 * A message on its way to the data server, with the callback for its reply and the times of its
 * sending. A timestamp of 0 means not sent yet.
 */
public class DataServiceMessage {

	private final Message message;
	private final JSONCallback callback;
	private long timestampSent;
	private long connectedTimestamp;
	private long timestampAck;
	private int retryCount;

	public DataServiceMessage(Message message, JSONCallback callback) {
		this.message = message;
		this.callback = callback;
	}

	public Message getMessage() {
		return message;
	}

	public JSONCallback getCallback() {
		return callback;
	}

	public Object getEnvironment() {
		return message.getEnvironmentFromHeader();
	}

	public long getTimestampSent() {
		return timestampSent;
	}

	public void setTimestampSent(long timestampSent) {
		this.timestampSent = timestampSent;
	}

	public void setConnectedTimestamp(long connectedTimestamp) {
		this.connectedTimestamp = connectedTimestamp;
	}

	public void setTimestampAck(long timestampAck) {
		this.timestampAck = timestampAck;
	}

	public int getRetryCount() {
		return retryCount;
	}

	void retried() {
		retryCount++;
		timestampSent = 0;
	}
}
