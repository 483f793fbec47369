/*
 * Carries one push message as six strings kept in the order of KEYS. The message can be built from
 * GCM extras, from JSON kept in the preferences, or from a Parcel when it travels in a broadcast.
 * A key that is absent stays null throughout.
 */
package com.ibm.mobile.services.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message, as GCM delivers it (its data keys id, mid, alert, url, payload) and as it is
 * kept in the preferences (the same keys in JSON) until the application listens.
 */
public class InternalPushMessage implements Parcelable {

	private static final String ID = "id";
	private static final String MID = "mid";
	private static final String ALERT = "alert";
	private static final String URL = "url";
	private static final String PAYLOAD = "payload";
	private static final String HTML_CONTENT = "htmlContent";
	/**
	 * Each getter reads a fixed index into this order, so reordering KEYS changes what every
	 * getter returns.
	 */
	private static final String[] KEYS = {ID, MID, ALERT, URL, PAYLOAD, HTML_CONTENT};

	private final String[] values = new String[KEYS.length];

	public InternalPushMessage(JSONObject json) throws JSONException {
		for (int i = 0; i < KEYS.length; i++) {
			// has() is checked first because getString throws on a missing key.
			values[i] = json.has(KEYS[i]) ? json.getString(KEYS[i]) : null;
		}
	}

	/** From the extras of a GCM message. */
	public InternalPushMessage(Bundle extras) {
		for (int i = 0; i < KEYS.length; i++) {
			// Bundle.getString returns null for a missing key.
			values[i] = extras.getString(KEYS[i]);
		}
	}

	private InternalPushMessage(Parcel in) {
		// Fills the existing six-slot array, so the parcel must hold an array of that length, as
		// writeToParcel writes it.
		in.readStringArray(values);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < KEYS.length; i++) {
			// put with a null value removes the key, so absent fields are left out of the JSON.
			// Reading it back through the JSON constructor gives null again.
			json.put(KEYS[i], values[i]);
		}
		return json;
	}

	public String getId() {
		return values[0];
	}

	public String getMid() {
		return values[1];
	}

	public String getAlert() {
		return values[2];
	}

	public String getUrl() {
		return values[3];
	}

	public String getPayload() {
		return values[4];
	}

	public void setHtmlContent(String htmlContent) {
		values[5] = htmlContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(values);
	}

	public static final Parcelable.Creator<InternalPushMessage> CREATOR = new Parcelable.Creator<InternalPushMessage>() {
		@Override
		public InternalPushMessage createFromParcel(Parcel in) {
			return new InternalPushMessage(in);
		}

		@Override
		public InternalPushMessage[] newArray(int size) {
			return new InternalPushMessage[size];
		}
	};
}
