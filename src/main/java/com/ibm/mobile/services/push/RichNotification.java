package com.ibm.mobile.services.push;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a rich notification, as the rich notification server lists them.
 */
public class RichNotification {

	private static final String[] KEYS = {"mid", "subject", "date", "content", "actionType", "actionData",
			"imageUrl", "latitude", "longitude", "expiry"};

	private final String[] values;

	public RichNotification(String mid, String subject, String date, String content, String actionType,
			String actionData, String imageUrl, String latitude, String longitude, String expiry) {
		values = new String[] {mid, subject, date, content, actionType, actionData, imageUrl, latitude, longitude, expiry};
	}

	public String getContent() {
		return values[3];
	}

	/** Reads a JSON array of rich notifications; an entry lacks the keys it does not name. */
	public static ArrayList<RichNotification> getRnFromJsonString(String json) throws JSONException {
		ArrayList<RichNotification> list = new ArrayList<RichNotification>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			String[] v = new String[KEYS.length];
			for (int k = 0; k < KEYS.length; k++) {
				v[k] = entry.has(KEYS[k]) ? entry.getString(KEYS[k]) : null;
			}
			list.add(new RichNotification(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]));
		}
		return list;
	}
}
