/*
 * Stand-in for the client data's storage server, part of the SDK's stand-in (SdkServer), at
 * /ServletIBMCloudStorage. Per user, application and storage type it keeps files (bytes, MD5 hash,
 * version, times, tombstones) and key/values, for the clients that connect:
 *   POST form storagetype,userid,appid,params  connect: {"clientId","MQTTHOST","MQTTPORT"}
 *   POST form clientid                          disconnect
 *   GET  ?type=metadatas|keyvalues&clientid=    the files' / key/values' metadata, tombstones included
 *   GET  ?type=file&clientid=&params=<file>     the bytes, with x-metadata
 *   POST multipart clientid,params,file         upload, answered with x-metadata
 *   POST form clientid,params=<key/value>       put a key/value, answered with x-keyvalue
 *   DELETE ?clientid=&params=<file|key/value>   a tombstone, answered with x-metadata or x-keyvalue
 * Every change is published to the broker (Broker) on <userid>/<appid>/<type>/files|KeyValues/notifyClientChange
 * or notifyClientDelete, as UTF-16 JSON, so that the other clients hear of it.
 */
package sdk;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every space, client, file and key/value in memory only, for the life of this instance, so
 * nothing stored survives a restart, unlike a hosted storage service, whose files and key/values
 * outlive any one client's connection.
 */
public class StorageServer {

	private static final class Space {
		final String topic;
		final String storageType;
		/** path -> file metadata, and path -> bytes of the live files */
		final Map<String, JSONObject> files = new LinkedHashMap<>();
		final Map<String, byte[]> contents = new HashMap<>();
		final Map<String, JSONObject> keyValues = new LinkedHashMap<>();
		int versions;

		Space(String userId, String appId, String storageType) {
			this.topic = userId + "/" + appId + "/" + storageType;
			this.storageType = storageType;
		}
	}

	private final Map<String, Space> spaces = new HashMap<>();
	private final Map<String, Space> clients = new HashMap<>();
	private final Broker broker;

	StorageServer(Broker broker) {
		this.broker = broker;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = SdkServer.read(exchange.getRequestBody());
		try {
			if (exchange.getRequestMethod().equals("POST") && contentType.startsWith("multipart/form-data")) {
				Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
				upload(exchange, client(new String(parts.get("clientid"), StandardCharsets.UTF_8)),
						new JSONObject(new String(parts.get("params"), StandardCharsets.UTF_8)), parts.get("file"));
				return;
			}
			if (exchange.getRequestMethod().equals("POST")) {
				query = form(new String(body, StandardCharsets.ISO_8859_1));
			}
			if (query.containsKey("storagetype")) {
				connect(exchange, query);
				return;
			}
			Space space = client(query.get("clientid"));
			if (space == null) {
				SdkServer.reply(exchange, 401, "text/plain", "unknown client".getBytes(StandardCharsets.UTF_8));
			} else if (exchange.getRequestMethod().equals("GET")) {
				get(exchange, space, query);
			} else if (exchange.getRequestMethod().equals("DELETE")) {
				JSONObject params = new JSONObject(query.get("params"));
				if (params.has("key")) {
					remove(exchange, space, space.keyValues, params.getString("key"), "x-keyvalue", "KeyValues", "keyvalues");
				} else {
					space.contents.remove(params.getString("path"));
					remove(exchange, space, space.files, params.getString("path"), "x-metadata", "files", "files");
				}
			} else if (query.containsKey("params")) {
				putKeyValue(exchange, space, new JSONObject(query.get("params")));
			} else {
				clients.remove(query.get("clientid"));
				SdkServer.reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			SdkServer.reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Space client(String clientId) {
		return clientId == null ? null : clients.get(clientId);
	}

	private void connect(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		String key = form.get("userid") + "/" + form.get("appid") + "/" + form.get("storagetype");
		Space space = spaces.computeIfAbsent(key, k -> new Space(form.get("userid"), form.get("appid"), form.get("storagetype")));
		String clientId = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
		clients.put(clientId, space);
		JSONObject reply = new JSONObject().put("clientId", clientId);
		if (Broker.running()) {
			reply.put("MQTTHOST", "127.0.0.1").put("MQTTPORT", Broker.PORT);
		}
		SdkServer.reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void get(HttpExchange exchange, Space space, Map<String, String> query) throws IOException, JSONException {
		String type = String.valueOf(query.get("type"));
		if (type.equals("metadatas") || type.equals("keyvalues")) {
			JSONArray list = new JSONArray((type.equals("metadatas") ? space.files : space.keyValues).values());
			SdkServer.reply(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = new JSONObject(query.get("params")).getString("path");
		byte[] bytes = space.contents.get(path);
		if (!type.equals("file") || bytes == null) {
			SdkServer.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("x-metadata", space.files.get(path).toString());
		SdkServer.reply(exchange, 200, "application/octet-stream", bytes);
	}

	private void upload(HttpExchange exchange, Space space, JSONObject params, byte[] bytes) throws IOException, JSONException {
		if (space == null) {
			SdkServer.reply(exchange, 401, "text/plain", "unknown client".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = params.getString("path");
		JSONObject old = space.files.get(path);
		long now = System.currentTimeMillis();
		JSONObject file = new JSONObject().put("path", path)
				.put("created", old == null || old.getLong("deleted") != 0 ? now : old.getLong("created")).put("modified", now)
				.put("deleted", 0).put("hash", md5(bytes)).put("version", String.valueOf(++space.versions))
				.put("size", (double) bytes.length).put("contenttype", params.optString("contenttype", "application/octet-stream"));
		space.files.put(path, file);
		space.contents.put(path, bytes);
		exchange.getResponseHeaders().set("x-metadata", file.toString());
		SdkServer.reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		publish(space, "files", "notifyClientChange", "files", file);
	}

	private void putKeyValue(HttpExchange exchange, Space space, JSONObject params) throws IOException, JSONException {
		String key = params.getString("key");
		JSONObject old = space.keyValues.get(key);
		long now = System.currentTimeMillis();
		JSONObject keyValue = new JSONObject().put("key", key).putOpt("value", params.opt("value"))
				.put("created", old == null || old.getLong("deleted") != 0 ? now : old.getLong("created")).put("modified", now)
				.put("deleted", 0);
		space.keyValues.put(key, keyValue);
		exchange.getResponseHeaders().set("x-keyvalue", keyValue.toString());
		SdkServer.reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		publish(space, "KeyValues", "notifyClientChange", "keyvalues", keyValue);
	}

	/** Makes a live entry a tombstone; 404 when there is none. */
	private void remove(HttpExchange exchange, Space space, Map<String, JSONObject> entries, String key, String header,
			String topic, String listName) throws IOException, JSONException {
		JSONObject entry = entries.get(key);
		if (entry == null || entry.getLong("deleted") != 0) {
			SdkServer.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		entry.put("deleted", System.currentTimeMillis());
		exchange.getResponseHeaders().set(header, entry.toString());
		SdkServer.reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		publish(space, topic, "notifyClientDelete", listName, entry);
	}

	private void publish(Space space, String kind, String event, String listName, JSONObject entry) throws JSONException {
		JSONObject message = new JSONObject().put("storagetype", space.storageType).put(listName, new JSONArray().put(entry));
		broker.publish(space.topic + "/" + kind + "/" + event, message.toString().getBytes(StandardCharsets.UTF_16));
	}

	private static String md5(byte[] bytes) {
		if (bytes.length == 0) {
			return "";
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** The parts of a multipart/form-data body, by name. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headEnd < 0 || name < 0 || name > headEnd) {
				continue;
			}
			String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
