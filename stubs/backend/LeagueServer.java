/*
 * Stand-in for the Fantasy League server (https://app-backend.example/), which can't be had here.
 * It knows the players and their points per match day from league.json beside this file, keeps each
 * device's team per day, and answers the app's three calls from them:
 *   GET  /standings/<device>  {"GLOBAL":{"rank","score","top5":[{"<device>":score}]},"<date>":{...}}
 *   GET  /select/<device>     {"msg":...,"<date>":["<player>",...]} or {"msg":"you have no selections"}
 *   POST /select/<device>     {"players":[<id>,...]} records today's team; a day that has points is closed
 * It listens with TLS on 127.0.0.1:443; stubs/hosts sends app-backend.example there. Its key and a
 * certificate for app-backend.example are made once with the JDK's keytool (target/league-tls.p12),
 * and this JVM is told to trust that certificate.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueServer {

	private static LeagueServer running;
	private static HttpsServer server;
	private static final File KEYS = new File("target/league-tls.p12");
	private static final String PASSWORD = "league";

	/** name -> id */
	private final JSONObject players;
	/** date -> {name -> points}; a day with points is closed to new selections. */
	public final JSONObject points;
	/** device -> {date -> [name, ...]} */
	private final JSONObject selections;

	private LeagueServer(JSONObject league) throws JSONException {
		players = league.getJSONObject("players");
		points = league.getJSONObject("points");
		selections = league.getJSONObject("selections");
	}

	/** Starts the server on 127.0.0.1:443 once; later calls return the one already running. */
	public static synchronized LeagueServer start() throws IOException, JSONException {
		if (running == null) {
			String data = new String(Files.readAllBytes(Paths.get("stubs/backend/league.json")), StandardCharsets.UTF_8);
			LeagueServer league = new LeagueServer(new JSONObject(data));
			try {
				server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(tls()));
				server.createContext("/", league::handle);
				server.start();
			} catch (BindException e) {
				System.err.println("league server: port 443 is taken, using the server that holds it");
			}
			running = league;
		}
		return running;
	}

	/** The server's key and certificate, made at the first start; the JVM's TLS clients trust it. */
	private static SSLContext tls() throws IOException {
		try {
			if (!KEYS.exists()) {
				KEYS.getParentFile().mkdirs();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keystore", KEYS.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "league",
						"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=app-backend.example",
						"-ext", "SAN=dns:app-backend.example").inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool could not make " + KEYS);
				}
			}
			System.setProperty("javax.net.ssl.trustStore", KEYS.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYS)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Stops the server; the next start reads the data file again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		running = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("league server listening on 127.0.0.1:443");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		int status = 404;
		JSONObject reply = new JSONObject();
		String body;
		try {
			if (path.length == 2 && path[0].equals("standings") && exchange.getRequestMethod().equals("GET")) {
				status = 200;
				reply = standings(path[1]);
			} else if (path.length == 2 && path[0].equals("select") && exchange.getRequestMethod().equals("GET")) {
				status = 200;
				reply = history(path[1]);
			} else if (path.length == 2 && path[0].equals("select") && exchange.getRequestMethod().equals("POST")) {
				JSONObject request = new JSONObject(read(exchange.getRequestBody()));
				status = select(path[1], request.getJSONArray("players"), reply);
			} else {
				reply.put("msg", "not found");
			}
			body = reply.toString();
		} catch (JSONException e) {
			status = 400;
			body = JSONObject.quote("bad request: " + e.getMessage());
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject history(String device) throws JSONException {
		JSONObject days = selections.optJSONObject(device);
		JSONObject reply = new JSONObject();
		if (days == null || days.length() == 0) {
			return reply.put("msg", "you have no selections");
		}
		reply.put("msg", "your selections");
		for (Iterator<String> dates = days.keys(); dates.hasNext();) {
			String date = dates.next();
			reply.put(date, days.getJSONArray(date));
		}
		return reply;
	}

	private int select(String device, JSONArray ids, JSONObject reply) throws JSONException {
		String today = LocalDate.now().toString();
		if (points.has(today)) {
			reply.put("msg", "selection for the day is closed");
			return 200;
		}
		JSONArray names = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			String name = nameOf(ids.getInt(i));
			if (name == null) {
				reply.put("msg", "unknown player " + ids.get(i));
				return 400;
			}
			names.put(name);
		}
		if (!selections.has(device)) {
			selections.put(device, new JSONObject());
		}
		selections.getJSONObject(device).put(today, names);
		reply.put("msg", "selection recorded successfully").put("players", names);
		return 201;
	}

	private String nameOf(int id) throws JSONException {
		for (Iterator<String> names = players.keys(); names.hasNext();) {
			String name = names.next();
			if (players.getInt(name) == id) {
				return name;
			}
		}
		return null;
	}

	/** GLOBAL over every match day, then one entry a match day. */
	private JSONObject standings(String device) throws JSONException {
		JSONObject reply = new JSONObject();
		JSONObject global = new JSONObject();
		for (Iterator<String> dates = points.keys(); dates.hasNext();) {
			String date = dates.next();
			JSONObject day = new JSONObject();
			scores(date, day);
			reply.put(date, ranking(device, day));
			for (Iterator<String> devices = day.keys(); devices.hasNext();) {
				String member = devices.next();
				global.put(member, global.optInt(member) + day.getInt(member));
			}
		}
		return reply.put("GLOBAL", ranking(device, global));
	}

	/** Puts into scores each device that picked a team on date, with the sum of its players' points that day. */
	private void scores(String date, JSONObject scores) throws JSONException {
		JSONObject dayPoints = points.getJSONObject(date);
		for (Iterator<String> devices = selections.keys(); devices.hasNext();) {
			String device = devices.next();
			JSONArray team = selections.getJSONObject(device).optJSONArray(date);
			if (team != null) {
				int score = 0;
				for (int i = 0; i < team.length(); i++) {
					score += dayPoints.optInt(team.getString(i));
				}
				scores.put(device, score);
			}
		}
	}

	private static JSONObject ranking(String device, JSONObject scores) throws JSONException {
		int score = scores.optInt(device);
		int above = 0;
		List<String> members = new ArrayList<String>();
		for (Iterator<String> devices = scores.keys(); devices.hasNext();) {
			String member = devices.next();
			members.add(member);
			if (scores.getInt(member) > score) {
				above++;
			}
		}
		members.sort((a, b) -> scores.optInt(b) - scores.optInt(a));
		JSONArray top5 = new JSONArray();
		for (String member : members.subList(0, Math.min(5, members.size()))) {
			top5.put(new JSONObject().put(member, scores.getInt(member)));
		}
		return new JSONObject().put("rank", above + 1).put("score", score).put("top5", top5);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
