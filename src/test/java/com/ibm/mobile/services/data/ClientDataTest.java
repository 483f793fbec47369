/*
 * Exercises the client data manager against SdkServer's storage servlet: uploading, listing,
 * downloading, removing and two-way syncing of files, plus live sync of shared preferences and of
 * files. Each test starts from Sdk.init with the manager's static singleton cleared and a user id
 * of its own, and @After disconnects if the manager is still connected. Results arrive through
 * Answer, whose outcome string is polled while the main looper is idled, so callbacks posted there
 * get to run. OtherClient acts as a second client of the same user: it registers by POST, then
 * uploads files, stores key/values and lists live entries straight over HTTP. This lets a test see
 * what the manager sent and hand it changes to pick up.
 */
package com.ibm.mobile.services.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.mobile.services.Sdk;
import com.ibm.mobile.services.data.internal.CLClientManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sdk.SdkServer;

/** Files, key/values and live sync against the storage stand-in and the MQTT broker. */
@RunWith(RobolectricTestRunner.class)
public class ClientDataTest {

	/**
	 * Every OtherClient request goes to this servlet, with only a query string added.
	 */
	private static final String STORAGE = "http://127.0.0.1:" + SdkServer.PORT + "/ServletIBMCloudStorage";

	private Application app;
	private IBMDataClientManager manager;
	private String user;

	/** Waits, with the main looper running, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper before
		// checking, so callbacks posted there have run.
		for (int wait = 0; wait < 300; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so file and HTTP calls can be passed
	 * as lambdas.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Repeats the action until the condition holds: live sync starts its watcher and its broker
	 * subscription after connect has answered, and what happens before is not seen.
	 */
	private static void eventually(Action action, Callable<Boolean> condition) throws Exception {
		// Up to 10 tries, each waiting up to 40 rounds of 50 ms (about 2 seconds) before running
		// the action again, so about 20 seconds in all.
		for (int tries = 0; tries < 10; tries++) {
			action.run();
			for (int wait = 0; wait < 40; wait++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(50);
			}
		}
		throw new AssertionError("timed out");
	}

	/** What a callback of the client data got. */
	static class Answer implements IBMDataClientManager.IBMDataClientManagerConnectionCallback, IBMDataFile.IBMDataFileCallback,
			IBMDataFileSystem.IBMDataFileSynchronizeCallback, IBMDataFileSystem.IBMDataFileCloudCallback {
		/**
		 * Volatile because a callback may set it on another thread while await polls it on the
		 * test thread; it stays null until a callback runs.
		 */
		volatile String outcome;
		IBMDataFile file;
		IBMDataFile[] files;
		Exception error;

		/**
		 * Each interface's success, error and not-found methods map onto the same three outcome
		 * strings, so one Answer serves connection, file, sync and listing calls; a later callback
		 * overwrites an earlier one.
		 */
		@Override
		public void onResult(IBMDataClientManager clManager) {
			outcome = "result";
		}

		@Override
		public void onError(IBMDataClientManager clManager, IBMDataFileException error) {
			this.error = error;
			outcome = "error";
		}

		@Override
		public void onResult(IBMDataFile file) {
			this.file = file;
			outcome = "result";
		}

		@Override
		public void onNotFound(IBMDataFile file) {
			outcome = "notFound";
		}

		@Override
		public void onError(IBMDataFile file, IBMDataFileException error) {
			this.error = error;
			outcome = "error";
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem) {
			outcome = "result";
		}

		@Override
		public void onError(IBMDataFileSystem fileSystem, IBMDataFileException error) {
			this.error = error;
			outcome = "error";
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem, IBMDataFile[] files) {
			this.files = files;
			outcome = "result";
		}

		String await() throws Exception {
			ClientDataTest.await(() -> outcome != null);
			return outcome;
		}
	}

	@Before
	public void start() throws Exception {
		app = Sdk.init();
		// Clearing gMgr makes getManager build a new manager for this test's application instead
		// of returning one from an earlier test.
		ReflectionHelpers.setStaticField(CLClientManager.class, "gMgr", null);
		manager = IBMDataClient.getManager(app);
		// A user id per test keeps the entries this test makes on the server apart from other
		// tests' entries.
		user = "fan-" + System.nanoTime();
	}

	@After
	public void stop() throws Exception {
		// Tests that disconnect themselves leave nothing to do here.
		if (manager.connected()) {
			Answer disconnected = new Answer();
			manager.disconnect(disconnected);
			disconnected.await();
		}
	}

	private void connect(boolean liveSync) throws Exception {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(IBMDataClient.CL_USERID_KEY, user);
		options.put(IBMDataClient.CL_LIVE_SYNC_ENABLE_KEY, liveSync);
		Answer connected = new Answer();
		// The options carry the user id and the live-sync flag, and the connection must answer
		// with onResult.
		manager.connect(options, null, connected);
		assertEquals("result", connected.await());
	}

	/** Another client of the same user and application, talking to the storage server directly. */
	private class OtherClient {
		final String clientId;

		OtherClient() throws Exception {
			// Registers as a client with a form-encoded body: storage type, user, application and
			// params set to %7B%7D, the URL-encoded empty JSON object. The clientId in the reply
			// identifies this client in every later request.
			JSONObject reply = new JSONObject(request("POST", "", "application/x-www-form-urlencoded",
					("storagetype=IBMCloudStorage&userid=" + user + "&appid=" + Sdk.APPLICATION_ID + "&params=%7B%7D").getBytes()));
			clientId = reply.getString("clientId");
		}

		String request(String method, String query, String contentType, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(STORAGE + query).openConnection();
			c.setRequestMethod(method);
			// Only requests with a body set output and content type; the GET listing passes null
			// for both.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			// Any status other than 200 fails the test at once; the body is read as UTF-8.
			assertEquals(200, c.getResponseCode());
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}

		void upload(String path, String text) throws Exception {
			String boundary = "other-client";
			// A hand-built multipart body with three parts: clientid, params holding the path, and
			// the file itself, named after the last path segment. The closing boundary ends in
			// "--".
			String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"clientid\"\r\n\r\n" + clientId + "\r\n"
					+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"params\"\r\n\r\n"
					+ new JSONObject().put("path", path) + "\r\n"
					+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + new File(path).getName()
					+ "\"\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
			request("POST", "", "multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8));
		}

		void put(String key, String value) throws Exception {
			String params = new JSONObject().put("key", key).put("value", value).toString();
			// The params JSON is URL-encoded because it travels inside a form body next to the
			// client id.
			request("POST", "", "application/x-www-form-urlencoded",
					("clientid=" + clientId + "&params=" + URLEncoder.encode(params, "UTF-8")).getBytes());
		}

		List<String> live(String type, String name) throws Exception {
			JSONArray list = new JSONArray(request("GET", "?type=" + type + "&clientid=" + clientId, null, null));
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < list.length(); i++) {
				// Entries marked deleted are skipped: for
				// [{path:"a",deleted:0},{path:"b",deleted:1}] only "a" is returned.
				if (list.getJSONObject(i).getLong("deleted") == 0) {
					names.add(list.getJSONObject(i).getString(name));
				}
			}
			return names;
		}
	}

	@Test
	public void connectThenDisconnect() throws Exception {
		connect(false);
		assertTrue(manager.connected());
		assertNotNull(manager.getAppDirectory());
		Answer disconnected = new Answer();
		manager.disconnect(disconnected);
		assertEquals("result", disconnected.await());
		assertFalse(manager.connected());
	}

	@Test
	public void filesGoUpComeDownAndSyncBothWays() throws Exception {
		connect(false);
		IBMDataFileSystem files = manager.getFileSystem();
		Answer uploaded = new Answer();
		files.file("notes/team.txt", "Arjun XI".getBytes()).upload(uploaded);
		assertEquals("result", uploaded.await());

		Answer cloud = new Answer();
		files.cloudFiles(cloud);
		assertEquals("result", cloud.await());
		// The freshly uploaded file must be the first entry in the cloud listing.
		assertEquals("notes/team.txt", cloud.files[0].getPath());

		Answer fromServer = new Answer();
		// The cloud policy fetches from the server and the cached policy may use the local copy;
		// both must return the uploaded bytes.
		files.file("notes/team.txt").download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, fromServer);
		assertEquals("result", fromServer.await());
		assertArrayEquals("Arjun XI".getBytes(), fromServer.file.getContents());
		Answer fromCache = new Answer();
		files.file("notes/team.txt").download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists, fromCache);
		assertEquals("result", fromCache.await());
		assertArrayEquals("Arjun XI".getBytes(), fromCache.file.getContents());

		Answer removed = new Answer();
		files.file("notes/team.txt").remove(removed);
		assertEquals("result", removed.await());
		OtherClient other = new OtherClient();
		// After remove, the other client's listing of live files must be empty, so the removal
		// reached the server.
		assertEquals(new ArrayList<String>(), other.live("metadatas", "path"));

		other.upload("from-cloud.txt", "Liam XI");
		// One file arrives only on the server and another only in the app directory, so a single
		// sync must download the first and upload the second.
		Files.write(new File(manager.getAppDirectory(), "from-device.txt").toPath(), "Oliver XI".getBytes());
		Answer synced = new Answer();
		files.sync(synced);
		assertEquals("result", synced.await());
		// The sync callback may come before both transfers finish, so the test polls for both of
		// them.
		await(() -> new File(manager.getAppDirectory(), "from-cloud.txt").exists() && other.live("metadatas", "path").contains("from-device.txt"));
		assertEquals("Liam XI", new String(Files.readAllBytes(new File(manager.getAppDirectory(), "from-cloud.txt").toPath())));
	}

	@Test
	public void unknownFilesAreNotFoundAndNothingWorksWhileDisconnected() throws Exception {
		connect(false);
		Answer download = new Answer();
		manager.getFileSystem().file("missing.txt").download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, download);
		// A missing file reports notFound, not error, for both download and remove.
		assertEquals("notFound", download.await());
		Answer remove = new Answer();
		manager.getFileSystem().file("missing.txt").remove(remove);
		assertEquals("notFound", remove.await());

		Answer disconnected = new Answer();
		manager.disconnect(disconnected);
		disconnected.await();
		try {
			// Once disconnected, creating a file throws right away instead of answering through a
			// callback.
			manager.getFileSystem().file("late.txt", "x".getBytes());
			fail("a file while disconnected");
		} catch (IBMDataFileException e) {
			assertEquals("Not connected to the storage server.", e.getMessage());
		}
	}

	@Test
	public void preferencesAreSyncedBothWays() throws Exception {
		connect(true);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, and live sync must then push the key into the server's
		// keyvalues list.
		preferences.edit().putString("favourite", "Arjun").commit();
		OtherClient other = new OtherClient();
		await(() -> other.live("keyvalues", "key").contains("favourite"));

		// The value the other client stores must end up in the default shared preferences.
		eventually(() -> other.put("captain", "Liam"), () -> "Liam".equals(preferences.getString("captain", null)));
	}

	@Test
	public void liveSyncUploadsNewFilesAndBringsOtherClientsChanges() throws Exception {
		connect(true);
		OtherClient other = new OtherClient();
		File written = new File(app.getCacheDir(), "lineup.txt");
		File lineup = new File(manager.getAppDirectory(), "lineup.txt");
		// Each file is written in the cache directory first and then moved into the app directory,
		// so the watcher sees a complete file appear rather than a half-written one.
		Files.write(written.toPath(), "Arjun, Liam".getBytes());
		eventually(() -> {
			// On a retry, the lineup already in the app directory is moved out and back in, so the
			// watcher sees it appear again.
			Files.move(lineup.exists() ? lineup.toPath() : written.toPath(), written.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(written.toPath(), lineup.toPath());
		}, () -> other.live("metadatas", "path").contains("lineup.txt"));
		File round = new File(manager.getAppDirectory(), "rounds/round1.txt");
		eventually(() -> {
			// The nested file must be reported by its path relative to the app directory,
			// "rounds/round1.txt".
			round.getParentFile().mkdir();
			Files.write(written.toPath(), "Arjun 54".getBytes());
			Files.move(written.toPath(), round.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}, () -> other.live("metadatas", "path").contains("rounds/round1.txt"));

		File arrived = new File(manager.getAppDirectory(), "fixtures.txt");
		// The file can exist before its contents are written, so the wait also requires a non-zero
		// length.
		eventually(() -> other.upload("fixtures.txt", "India v England"), () -> arrived.exists() && arrived.length() > 0);
		assertEquals("India v England", new String(Files.readAllBytes(arrived.toPath())));
	}
}
