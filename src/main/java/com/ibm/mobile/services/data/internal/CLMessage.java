package com.ibm.mobile.services.data.internal;

/**
 * A notification from the message broker: its topic and its payload.
 */
class CLMessage {

	private final String mTopic;
	private byte[] mPayload;

	CLMessage(String topic, byte[] payload) {
		mTopic = topic;
		mPayload = payload;
	}

	String getTopic() {
		return mTopic;
	}

	byte[] getPayload() {
		return mPayload;
	}

	void setPayload(byte[] payload) {
		mPayload = payload;
	}
}
