/*
 * Stand-in for the data-object server, part of the SDK's stand-in (SdkServer), under /data:
 *   GET  /data/helo    a handshake (x-appid): a session and its token, sent back in x-mbaastoken on every 200
 *   POST /data/httpio  one message {"header":{...,"action","environment"},"payload":{...}}; its reply waits
 *                      in the session's queue
 *   GET  /data/httpio  the long poll: the next reply, or 204 when none came within 5 s
 * Objects are kept per application with versions: update (create, or merge with a version check),
 * query (by id, class, relation and attribute equality) and delete.
 */
package sdk;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its sessions, waiting replies and objects in memory only, for the life of this instance,
 * so a new server starts with none, unlike a hosted data service, whose stored objects outlive any
 * one client's run.
 */
public class DataServer {

	private static final long POLL_HOLD_SECONDS = 5;

	/** While set, messages are taken and lost, as on a network that drops them. */
	public volatile boolean dropMessages;
	/** token -> the session's application and its waiting replies */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** appId -> objectId -> {className, objectId, version, attributes, relations, createdAt, modifiedAt, deleted} */
	private final Map<String, Map<String, JSONObject>> objects = new LinkedHashMap<>();

	private static final class Session {
		final String appId;
		final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

		Session(String appId) {
			this.appId = appId;
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String token = exchange.getRequestHeaders().getFirst("X-MBAASTOKEN");
		try {
			if (path.equals("/data/helo") && exchange.getRequestMethod().equals("GET")) {
				String appId = exchange.getRequestHeaders().getFirst("x-appid");
				if (token == null || !sessions.containsKey(token)) {
					token = UUID.randomUUID().toString();
					sessions.put(token, new Session(appId));
				}
				reply(exchange, token, 200, "{}");
				return;
			}
			Session session = token == null ? null : sessions.get(token);
			if (!path.equals("/data/httpio") || session == null) {
				SdkServer.reply(exchange, session == null ? 401 : 404, "text/plain", new byte[0]);
			} else if (exchange.getRequestMethod().equals("POST")) {
				JSONObject message = new JSONObject(new String(SdkServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
				if (!dropMessages) {
					session.replies.add(answer(session.appId, message));
				}
				reply(exchange, token, 200, "{}");
			} else {
				JSONObject next = session.replies.poll(POLL_HOLD_SECONDS, TimeUnit.SECONDS);
				if (next == null) {
					SdkServer.reply(exchange, 204, "application/json", new byte[0]);
				} else {
					reply(exchange, token, 200, next.toString());
				}
			}
		} catch (JSONException e) {
			SdkServer.reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			SdkServer.reply(exchange, 204, "application/json", new byte[0]);
		}
	}

	private static void reply(HttpExchange exchange, String token, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("x-mbaastoken", token);
		SdkServer.reply(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The reply to one message: its header with a status, and the action's payload. */
	private synchronized JSONObject answer(String appId, JSONObject message) throws JSONException {
		JSONObject header = message.getJSONObject("header");
		JSONObject payload = message.optJSONObject("payload");
		Map<String, JSONObject> store = objects.computeIfAbsent(appId, k -> new LinkedHashMap<>());
		JSONObject result = new JSONObject().put("status", "success");
		int status = 200;
		switch (header.optString("action")) {
		case "update":
			status = update(store, payload, result);
			break;
		case "query":
			JSONArray found = query(store, payload);
			if (found == null) {
				status = 404;
			} else {
				result.put("object", found);
			}
			break;
		case "delete":
			JSONObject deleted = live(store, payload.optString("objectId", null));
			if (deleted == null) {
				status = 404;
			} else {
				deleted.put("deleted", true);
			}
			break;
		default:
			status = 400;
		}
		JSONObject replyHeader = new JSONObject(header.toString()).put("status", status);
		return new JSONObject().put("header", replyHeader).put("payload", result);
	}

	private static JSONObject live(Map<String, JSONObject> store, String objectId) {
		JSONObject stored = objectId == null ? null : store.get(objectId);
		return stored == null || stored.optBoolean("deleted") ? null : stored;
	}

	private static int update(Map<String, JSONObject> store, JSONObject payload, JSONObject result) throws JSONException {
		String objectId = payload.getString("objectId");
		String version = payload.getString("version");
		JSONObject stored = store.get(objectId);
		String now = now();
		if (version.equals("null") && stored == null) {
			stored = new JSONObject().put("className", payload.getString("className")).put("objectId", objectId)
					.put("version", "0").put("attributes", new JSONObject()).put("relations", new JSONObject())
					.put("createdAt", now);
			store.put(objectId, stored);
		} else if (stored == null || stored.optBoolean("deleted")) {
			result.put("status", "deleted");
			return 409;
		} else if (!version.equals(stored.getString("version"))) {
			result.put("status", "conflict").put("object", view(stored));
			return 409;
		}
		JSONObject attributes = stored.getJSONObject("attributes");
		JSONObject updates = payload.optJSONObject("updates");
		for (Iterator<String> keys = updates == null ? new ArrayList<String>().iterator() : updates.keys(); keys.hasNext();) {
			String key = keys.next();
			attributes.put(key, updates.get(key));
		}
		JSONObject relationUpdates = payload.optJSONObject("relationupdates");
		JSONObject relations = stored.getJSONObject("relations");
		for (Iterator<String> keys = relationUpdates == null ? new ArrayList<String>().iterator() : relationUpdates.keys(); keys.hasNext();) {
			String key = keys.next();
			List<String> ids = strings(relations.optJSONArray(key));
			for (String id : strings(relationUpdates.getJSONObject(key).optJSONArray("remove"))) {
				ids.remove(id);
			}
			for (String id : strings(relationUpdates.getJSONObject(key).optJSONArray("add"))) {
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
			relations.put(key, new JSONArray(ids));
		}
		stored.put("version", String.valueOf(Integer.parseInt(stored.getString("version")) + 1)).put("modifiedAt", now);
		result.put("object", view(stored));
		return 200;
	}

	/** The live objects asked for, or null when the object named by id is not found. */
	private static JSONArray query(Map<String, JSONObject> store, JSONObject payload) throws JSONException {
		String objectId = payload.optString("objectId", null);
		String className = payload.optString("className", null);
		String relation = payload.optString("relation", null);
		List<JSONObject> candidates = new ArrayList<>();
		if (objectId != null) {
			JSONObject stored = live(store, objectId);
			if (stored == null) {
				return null;
			}
			if (relation == null) {
				candidates.add(stored);
			} else {
				for (String id : strings(stored.getJSONObject("relations").optJSONArray(relation))) {
					if (live(store, id) != null) {
						candidates.add(live(store, id));
					}
				}
			}
		} else {
			for (JSONObject stored : store.values()) {
				if (!stored.optBoolean("deleted") && (className == null || className.equals(stored.getString("className")))) {
					candidates.add(stored);
				}
			}
		}
		JSONArray found = new JSONArray();
		for (JSONObject stored : candidates) {
			boolean matches = true;
			for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
				String key = keys.next();
				if (key.startsWith("attributes.")) {
					Object value = stored.getJSONObject("attributes").opt(key.substring("attributes.".length()));
					matches &= Objects.equals(String.valueOf(value), String.valueOf(payload.get(key)));
				}
			}
			if (matches) {
				found.put(view(stored));
			}
		}
		return found;
	}

	/** An object as the client reads it. */
	private static JSONObject view(JSONObject stored) throws JSONException {
		JSONObject view = new JSONObject();
		for (String key : new String[] {"className", "objectId", "version", "attributes", "createdAt", "modifiedAt"}) {
			view.putOpt(key, stored.opt(key));
		}
		return view;
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
