/*
 * Holds one relation's pending changes as a JSONObject with an "add" array and a "remove" array of
 * ids, which merge() folds later changes into. Each id from the other's adds leaves this remove
 * list and joins this add list, and then each id from its removes does the reverse. Example: this
 * add [a], remove [b], merged with add [b], remove [a], ends as add [b], remove [a].
 */
package com.ibm.mobile.services.data.internal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unsent changes of one relation, as they go in a save: {"add":[ids],"remove":[ids]}.
 */
public class RelationUpdates extends JSONObject {

	private static final String ADD = "add";
	private static final String REMOVE = "remove";

	public RelationUpdates() {
		this(new ArrayList<String>(), new ArrayList<String>());
	}

	public RelationUpdates(ArrayList<String> adds, ArrayList<String> removes) {
		try {
			put(ADD, new JSONArray(adds));
			put(REMOVE, new JSONArray(removes));
		} catch (JSONException e) {
			// With these fixed keys, put is not expected to fail, so the checked exception is
			// turned into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/** The changes as the local store kept them. */
	static RelationUpdates fromJSON(JSONObject json) throws JSONException {
		// Both keys must be present, or getJSONArray throws JSONException.
		return new RelationUpdates(strings(json.getJSONArray(ADD)), strings(json.getJSONArray(REMOVE)));
	}

	private static ArrayList<String> strings(JSONArray ids) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < ids.length(); i++) {
			list.add(ids.getString(i));
		}
		return list;
	}

	/** Takes in later changes: an id that other adds is no longer removed, and the reverse. */
	public void merge(RelationUpdates other) throws JSONException {
		apply(other.getJSONArray(ADD), ADD, REMOVE);
		// Removes are applied after adds, so an id that the other lists in both ends up removed.
		apply(other.getJSONArray(REMOVE), REMOVE, ADD);
	}

	private void apply(JSONArray ids, String to, String from) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.getString(i);
			// The from-array is rebuilt without the id and put back under its key.
			put(from, without(getJSONArray(from), id));
			// The check keeps an id from appearing twice in the to-array.
			if (!contains(getJSONArray(to), id)) {
				getJSONArray(to).put(id);
			}
		}
	}

	private static JSONArray without(JSONArray ids, String id) throws JSONException {
		JSONArray kept = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			if (!ids.getString(i).equals(id)) {
				kept.put(ids.getString(i));
			}
		}
		return kept;
	}

	private static boolean contains(JSONArray ids, String id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getString(i).equals(id)) {
				return true;
			}
		}
		return false;
	}
}
