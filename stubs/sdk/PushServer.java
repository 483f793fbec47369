/*
 * Stand-in for the push server, part of the SDK's stand-in (SdkServer), under
 * /push/v1/apps/<appId>/: settings (the GCM sender id), devices (looked up by registration id,
 * created and updated), the application's tags, each device's subscriptions, and the metrics that
 * devices send. The applications, their environments (sandbox or production), sender ids and tags
 * come from push.json beside this file.
 * Errors are answered as the push server does: application/json {"message", "code", "docUrl"}.
 */
package sdk;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps devices, subscriptions and metrics in memory, and never sends a notification to any
 * device, unlike a push service, whose purpose is to deliver messages to the devices and tags that
 * it records.
 */
public class PushServer {

	private static final String[] DEVICE_KEYS = {"deviceId", "registrationId", "token", "platform", "alias", "consumerId"};

	private final JSONObject applications;
	/** appId -> deviceId -> device */
	private final Map<String, Map<String, JSONObject>> devices = new LinkedHashMap<>();
	/** appId -> deviceId -> tag names */
	private final Map<String, Map<String, Set<String>>> subscriptions = new LinkedHashMap<>();
	/** appId/deviceId -> the metric events received, in order */
	public final Map<String, JSONArray> metrics = new LinkedHashMap<>();

	PushServer() throws IOException, JSONException {
		applications = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sdk/push.json")), StandardCharsets.UTF_8));
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		Map<String, String> query = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		try {
			if (path.length < 5 || !path[0].equals("push") || !path[1].equals("v1") || !path[2].equals("apps")) {
				error(exchange, 404, "no such path", "FPWSE0001E");
				return;
			}
			String appId = path[3];
			JSONObject application = applications.optJSONObject(appId);
			if (application == null) {
				error(exchange, 404, "no such application: " + appId, "FPWSE0002E");
				return;
			}
			Map<String, JSONObject> appDevices = devices.computeIfAbsent(appId, k -> new LinkedHashMap<>());
			Map<String, Set<String>> appSubscriptions = subscriptions.computeIfAbsent(appId, k -> new LinkedHashMap<>());
			String method = exchange.getRequestMethod();
			String resource = path[4];
			if (resource.equals("settings") && method.equals("GET")) {
				JSONObject credentials = new JSONObject().put("senderId", application.getString("senderId"))
						.put("xtifyAppKey", application.getString("xtifyAppKey"));
				String environment = application.getString("environment");
				json(exchange, 200, new JSONObject().put("environment", environment)
						.put(environment.equals("sandbox") ? "gcmSandboxCredentials" : "gcmProductionCredentials", credentials));
			} else if (resource.equals("devices") && path.length == 5 && method.equals("GET")) {
				String filter = query.getOrDefault("filter", "");
				String registrationId = filter.contains("==") ? filter.substring(filter.indexOf("==") + 2).trim() : null;
				JSONArray found = new JSONArray();
				for (JSONObject device : appDevices.values()) {
					if (registrationId == null || device.getString("registrationId").equals(registrationId)) {
						found.put(device);
					}
				}
				json(exchange, 200, new JSONObject().put("devices", found));
			} else if (resource.equals("devices") && path.length == 5 && method.equals("POST")) {
				JSONObject device = device(body(exchange), UUID.randomUUID().toString());
				appDevices.put(device.getString("deviceId"), device);
				json(exchange, 201, device);
			} else if (resource.equals("devices") && path.length == 6 && method.equals("PUT")) {
				if (!appDevices.containsKey(path[5])) {
					error(exchange, 404, "no such device: " + path[5], "FPWSE0003E");
					return;
				}
				JSONObject device = device(body(exchange), path[5]);
				appDevices.put(path[5], device);
				json(exchange, 200, device);
			} else if (resource.equals("devices") && path.length == 7 && path[6].equals("metrics") && method.equals("POST")) {
				JSONArray events = body(exchange).getJSONArray("events");
				JSONArray kept = metrics.computeIfAbsent(appId + "/" + path[5], k -> new JSONArray());
				for (int i = 0; i < events.length(); i++) {
					kept.put(events.get(i));
				}
				json(exchange, 201, new JSONObject().put("received", events.length()));
			} else if (resource.equals("tags") && method.equals("GET")) {
				JSONArray tags = new JSONArray();
				JSONArray names = application.getJSONArray("tags");
				for (int i = 0; i < names.length(); i++) {
					tags.put(new JSONObject().put("name", names.getString(i)));
				}
				json(exchange, 200, new JSONObject().put("tags", tags));
			} else if (resource.equals("subscriptions") && method.equals("POST")) {
				JSONObject subscription = body(exchange);
				String deviceId = subscription.getString("deviceId");
				String tagName = subscription.getString("tagName");
				if (!appDevices.containsKey(deviceId) || !contains(application.getJSONArray("tags"), tagName)) {
					error(exchange, 404, "no such device or tag: " + deviceId + ", " + tagName, "FPWSE0004E");
					return;
				}
				appSubscriptions.computeIfAbsent(deviceId, k -> new LinkedHashSet<>()).add(tagName);
				json(exchange, 201, new JSONObject().put("deviceId", deviceId).put("tagName", tagName));
			} else if (resource.equals("subscriptions") && method.equals("DELETE")) {
				Set<String> tags = appSubscriptions.get(query.get("deviceId"));
				if (tags == null || !tags.remove(query.get("tagName"))) {
					error(exchange, 404, "no such subscription", "FPWSE0005E");
					return;
				}
				SdkServer.reply(exchange, 204, "application/json", new byte[0]);
			} else if (resource.equals("subscriptions") && method.equals("GET")) {
				String deviceId = query.get("deviceId");
				JSONArray list = new JSONArray();
				for (String tag : appSubscriptions.getOrDefault(deviceId, new LinkedHashSet<>())) {
					list.put(new JSONObject().put("deviceId", deviceId).put("tagName", tag));
				}
				json(exchange, 200, new JSONObject().put("subscriptions", list));
			} else {
				error(exchange, 404, "no such path", "FPWSE0001E");
			}
		} catch (JSONException e) {
			error(exchange, 400, "bad request: " + e.getMessage(), "FPWSE0006E");
		}
	}

	/** A device record with every key present: one that the request lacks is null. */
	private static JSONObject device(JSONObject request, String deviceId) throws JSONException {
		JSONObject device = new JSONObject();
		for (String key : DEVICE_KEYS) {
			device.put(key, request.has(key) ? request.get(key) : JSONObject.NULL);
		}
		return device.put("deviceId", deviceId);
	}

	private static boolean contains(JSONArray names, String name) throws JSONException {
		for (int i = 0; i < names.length(); i++) {
			if (names.getString(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
		return new JSONObject(new String(SdkServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		SdkServer.reply(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, String message, String code) throws IOException {
		try {
			json(exchange, status, new JSONObject().put("message", message).put("code", code).put("docUrl", "README.md"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
