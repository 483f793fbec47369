/*
 * Stand-in for the SDK's servers (com.ibm.mobile.services), which can't be had here. One server on
 * 127.0.0.1:18765, the baasUrl of src/main/assets/dev_config.json; each part of the SDK has its paths:
 *   /<host>/v1/apps/<appId>/<path>/   cloud code: JSON documents; PUT and POST store the body, GET
 *                                     returns it (404 when absent), DELETE removes it
 *   /push/v1/apps/<appId>/...          push (PushServer)
 *   /data/helo, /data/httpio           data objects (DataServer)
 *   /ServletIBMCloudStorage            client data: files and key/values (StorageServer), whose
 *                                     changes go to the MQTT broker (Broker, Debian's mosquitto)
 * Tests start it themselves; `main` runs it on its own.
 */
package sdk;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SdkServer {

	public static final int PORT = 18765;

	private static SdkServer running;

	private final HttpServer server;
	/** cloud code: path -> {content type, body} */
	private final Map<String, Object[]> documents = new ConcurrentHashMap<>();
	/** push: its metrics, by "appId/deviceId", are read by tests */
	public final PushServer push;
	/** data objects */
	public final DataServer data;
	/** The headers of the last request, as the server got them. */
	public volatile Headers lastHeaders;

	private SdkServer() throws IOException, JSONException {
		push = new PushServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "sdk-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			cloudCode(exchange);
		});
		data = new DataServer();
		server.createContext("/data/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			data.handle(exchange);
		});
		StorageServer storage = new StorageServer(new Broker());
		server.createContext("/ServletIBMCloudStorage", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			storage.handle(exchange);
		});
		server.createContext("/push/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			push.handle(exchange);
		});
		server.start();
	}

	/** Starts the server once; later calls return the one running. */
	public static synchronized SdkServer start() throws IOException, JSONException {
		if (running == null) {
			running = new SdkServer();
		}
		return running;
	}

	/** Stops the server and forgets what it kept. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("SDK stand-in listening on 127.0.0.1:" + PORT);
	}

	private void cloudCode(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.matches("/[^/]+/v1/apps/[^/]+/.*")) {
			reply(exchange, 404, "text/plain", "no such path".getBytes("UTF-8"));
			return;
		}
		String key = path.replaceAll("/+$", "");
		switch (exchange.getRequestMethod()) {
		case "PUT":
		case "POST":
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			documents.put(key, new Object[] {type == null ? "application/json" : type, read(exchange.getRequestBody())});
			reply(exchange, 200, "application/json", "{}".getBytes("UTF-8"));
			break;
		case "GET":
			Object[] document = documents.get(key);
			if (document == null) {
				reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else {
				reply(exchange, 200, (String) document[0], (byte[]) document[1]);
			}
			break;
		case "DELETE":
			reply(exchange, documents.remove(key) == null ? 404 : 200, "application/json", "{}".getBytes("UTF-8"));
			break;
		default:
			reply(exchange, 405, "text/plain", new byte[0]);
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
