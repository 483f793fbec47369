/*
 * Tests data objects against SdkServer's data side: saving, refreshing, deleting and querying
 * them, conflicts from stale saves, specialized classes, relations, the local SQLite store, and
 * unsent changes that survive a restart. Before each test, Sdk.init runs, the server is set to
 * answer data messages, and startData rebuilds the data service from nothing. Callbacks arrive
 * through Result, a one-count latch released by the first success or error, with errors also
 * counted.
 */
package com.ibm.mobile.services.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.SQLException;

import com.ibm.mobile.services.Sdk;
import com.ibm.mobile.services.data.internal.IBMBaaSImpl;
import com.ibm.mobile.services.data.internal.IBMDataRelation;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sdk.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {

	/**
	 * Maps the class name "Player" to PlayerObject once it is registered with
	 * registerSpecialization.
	 */
	@IBMDataObjectSpecialization("Player")
	public static class PlayerObject extends IBMDataObject {
		public PlayerObject() {
			super();
		}
	}

	/** A result the test waits on. */
	static class Result<T extends IBMDataObject> implements IBMObjectResult<T>, IBMQueryResult<T> {
		final CountDownLatch done = new CountDownLatch(1);
		T object;
		List<T> objects;
		IBMDataException error;
		/**
		 * Counts every onError call even though the latch only waits for the first, so a test can
		 * check that an error was reported exactly once.
		 */
		int errors;

		@Override
		public void onResult(T object) {
			this.object = object;
			done.countDown();
		}

		@Override
		public void onResult(List<T> objects) {
			this.objects = objects;
			done.countDown();
		}

		@Override
		public void onError(IBMDataException error) {
			this.error = error;
			errors++;
			done.countDown();
		}

		Result<T> await() throws Exception {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	/** Starts the data service as a new process would. */
	private static IBMData startData() {
		// A running service is stopped before mSingleton and instance are nulled and the store's
		// cached instances are cleared, so initializeService builds everything anew.
		IBMBaaSImpl running = ReflectionHelpers.getStaticField(IBMData.class, "mSingleton");
		if (running != null) {
			running.stop();
		}
		ReflectionHelpers.setStaticField(IBMData.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(IBMData.class, "instance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(BaasSqliteClientAdpater.class, "mDBinstanceMap_").clear();
		return IBMData.initializeService();
	}

	@Before
	public void start() throws Exception {
		Sdk.init();
		SdkServer.start().data.dropMessages = false;
		startData();
	}

	private static <T extends IBMDataObject> T save(T object) throws Exception {
		Result<T> saved = new Result<T>();
		object.saveInBackground(saved);
		// The save must end without error; the object handed to onResult is returned.
		assertEquals(null, saved.await().error);
		return saved.object;
	}

	@Test
	public void saveRefreshAndDelete() throws Exception {
		// Once the service has started, initializeService must hand back the same service as
		// getService.
		assertSame(IBMData.getService(), IBMData.initializeService());
		IBMDataObject team = new IBMDataObject("Team");
		team.setObject("name", "Arjun XI");
		save(team);
		// A first save of a new object gives version "1".
		assertEquals("1", team.getVersion());

		Result<IBMDataObject> refreshed = new Result<IBMDataObject>();
		team.refreshInBackground(refreshed);
		assertEquals("Arjun XI", refreshed.await().object.getObject("name"));

		Result<IBMDataObject> deleted = new Result<IBMDataObject>();
		team.deleteInBackground(deleted);
		assertEquals(null, deleted.await().error);
		Result<IBMDataObject> gone = new Result<IBMDataObject>();
		team.refreshInBackground(gone);
		// Refreshing the deleted object must fail with code 404.
		assertEquals(404, gone.await().error.getCode());
	}

	private static IBMDataObject unknownObject() throws Exception {
		// Built from a payload with a random id, so the server has never seen this object.
		return IBMDataObject.objectFromPayload(new JSONObject().put("className", "Team")
				.put("objectId", UUID.randomUUID().toString()).put("version", "1").put("attributes", new JSONObject()));
	}

	@Test
	public void anUnknownObjectOrARefusedValueFailsAndTheNextRequestIsAnswered() throws Exception {
		Result<IBMDataObject> deleted = new Result<IBMDataObject>();
		unknownObject().deleteInBackground(deleted);
		assertEquals(404, deleted.await().error.getCode());
		Result<IBMDataObject> refreshed = new Result<IBMDataObject>();
		unknownObject().refreshInBackground(refreshed);
		// Refresh and save are sent back to back before either is awaited, so the 404 of the first
		// must not keep the second from being answered.
		Result<IBMDataObject> saved = new Result<IBMDataObject>();
		new IBMDataObject("Team").saveInBackground(saved);
		assertEquals(404, refreshed.await().error.getCode());
		assertEquals(null, saved.await().error);

		Result<IBMDataObject> failed = new Result<IBMDataObject>();
		// The same holds for queries: a failing lookup by an unknown id and a lookup of the saved
		// object must both get answers.
		IBMQuery.<IBMDataObject>queryForObjectId(UUID.randomUUID().toString()).findObjectsInBackground(failed);
		Result<IBMDataObject> found = new Result<IBMDataObject>();
		IBMQuery.<IBMDataObject>queryForObjectId(saved.object.getObjectId()).findObjectsInBackground(found);
		assertNotNull(failed.await().error);
		assertEquals(1, found.await().objects.size());

		IBMDataObject refused = new IBMDataObject("Team");
		// A plain Object value is expected to be refused, and errors must be 1, so onError fires
		// once and not twice.
		refused.setObject("badge", new Object());
		Result<IBMDataObject> notSaved = new Result<IBMDataObject>();
		refused.saveInBackground(notSaved);
		assertEquals(1, notSaved.await().errors);
	}

	/** Another device of the application changes the object on the server. */
	private static void changeOnAnotherDevice(IBMDataObject object, String key, String value) throws Exception {
		HttpURLConnection helo = (HttpURLConnection) new URL("http://127.0.0.1:" + SdkServer.PORT + "/data/helo").openConnection();
		helo.setRequestProperty("x-appid", Sdk.APPLICATION_ID);
		// Reading the header sends the helo request with the application id and yields the token
		// that httpio requires.
		String token = helo.getHeaderField("x-mbaastoken");
		// An update message from another environment, carrying the object's current version,
		// changes the name on the server and moves the object to version "2".
		JSONObject update = new JSONObject().put("header", new JSONObject().put("action", "update").put("environment", "other-1"))
				.put("payload", new JSONObject().put("objectId", object.getObjectId()).put("version", object.getVersion())
						.put("updates", new JSONObject().put(key, value)));
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + SdkServer.PORT + "/data/httpio").openConnection();
		post.setRequestProperty("X-MBAASTOKEN", token);
		post.setDoOutput(true);
		post.getOutputStream().write(update.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post.getResponseCode());
	}

	@Test
	public void aStaleSaveReachesTheDelegateAsAConflict() throws Exception {
		IBMDataObject team = new IBMDataObject("Team");
		team.setObject("name", "Arjun XI");
		save(team);
		changeOnAnotherDevice(team, "name", "Liam XI");

		final IBMDataObjectDelegate.DataConflictType[] conflict = new IBMDataObjectDelegate.DataConflictType[1];
		final Result<IBMDataObject> savedInConflict = new Result<IBMDataObject>();
		IBMDataObjectDelegate delegate = new IBMDataObjectDelegate() {
			@Override
			public void saveSuccess(IBMDataObject object) {
			}

			@Override
			public void saveConflict(IBMDataObject object, DataConflictType type, Map<String, Object> savedValues,
					Map<String, Object> dirtyValues) {
				conflict[0] = type;
				// Saves a second object from inside saveConflict, so the test also checks that a
				// save started from within the callback gets an answer.
				new IBMDataObject("Fixture").saveInBackground(savedInConflict);
			}
		};
		IBMDataObject.registerObjectDelegate(delegate);
		try {
			team.setObject("name", "Oliver XI");
			save(team);
			// The stale save is reported as a SAVE conflict, and the object now holds the server's
			// value and version "2" rather than the local change.
			assertEquals(IBMDataObjectDelegate.DataConflictType.SAVE, conflict[0]);
			assertEquals("Liam XI", team.getObject("name"));
			assertEquals("2", team.getVersion());
			assertEquals(null, savedInConflict.await().error);
			Thread.sleep(500); // the receiver finishes that reply before the next save
			// A later save must still succeed after the conflict.
			save(new IBMDataObject("Fixture"));
		} finally {
			IBMDataObject.unregisterObjectDelegate(delegate);
		}
	}

	@Test
	public void aQueryByClassWithAConditionGivesTheRegisteredClass() throws Exception {
		// Registration must come before queryForClass so that results are built as PlayerObject.
		IBMDataObject.registerSpecialization(PlayerObject.class);
		// A random team value means only this test's player can match, whatever earlier runs
		// saved.
		String team = UUID.randomUUID().toString();
		PlayerObject arjun = new PlayerObject();
		arjun.setObject("team", team);
		arjun.setObject("name", "Arjun");
		save(arjun);
		PlayerObject liam = new PlayerObject();
		liam.setObject("team", "other");
		save(liam);

		IBMQuery<PlayerObject> query = IBMQuery.queryForClass(PlayerObject.class);
		query.whereKeyEqualsTo("team", team);
		Result<PlayerObject> found = new Result<PlayerObject>();
		query.findObjectsInBackground(found);
		assertEquals(1, found.await().objects.size());
		assertTrue(found.objects.get(0) instanceof PlayerObject);
		assertEquals("Arjun", found.objects.get(0).getObject("name"));
	}

	@Test
	public void aRelationsObjectsAreFoundAfterItsSave() throws Exception {
		IBMDataObject player = save(new IBMDataObject("Player"));
		IBMDataObject team = save(new IBMDataObject("Team"));
		IBMDataRelation players = team.getInternal().getRelationForKey("players", team);
		players.addObject(player);
		// The team is saved again after addObject, so the relation reaches the server before it is
		// queried.
		save(team);

		Result<IBMDataObject> found = new Result<IBMDataObject>();
		players.<IBMDataObject>query().findObjectsInBackground(found);
		assertEquals(1, found.await().objects.size());
		assertEquals(player.getObjectId(), found.objects.get(0).getObjectId());
	}

	@Test
	public void aLocalStoreThatFailedToOpenOpensAtTheNextCall() throws Exception {
		try {
			// Without a key, opening the store must throw SQLException, and the next call with a
			// key must open the same store, empty.
			BaasSqliteClientAdpater.getInstance(RuntimeEnvironment.getApplication(), "LS_later", null);
			fail("opened without a key");
		} catch (SQLException expected) {
		}
		assertEquals(0, BaasSqliteClientAdpater.getInstance(RuntimeEnvironment.getApplication(), "LS_later", Sdk.APPLICATION_ID)
				.selectAllJSONObjectsFromCollection().length());
	}

	@Test
	public void unsentChangesKeptBySaveSdkStateAreSentAtTheNextStart() throws Exception {
		// While the server drops messages, the save stays unsent; the sleep lets it be queued, and
		// saveSDKState keeps it before answering is turned back on.
		SdkServer.start().data.dropMessages = true;
		IBMDataObject team = new IBMDataObject("Team");
		team.setObject("name", "Kept XI");
		team.saveInBackground();
		Thread.sleep(500);
		IBMData.getSingleton().saveSDKState();
		SdkServer.start().data.dropMessages = false;

		startData();
		Result<IBMDataObject> found = new Result<IBMDataObject>();
		// After the restart, the query is retried up to 50 times, 100 ms apart, until the resent
		// save has landed.
		for (int tries = 0; tries < 50; tries++) {
			found = new Result<IBMDataObject>();
			IBMQuery.<IBMDataObject>queryForObjectId(team.getObjectId()).findObjectsInBackground(found);
			if (found.await().error == null) {
				break;
			}
			Thread.sleep(100);
		}
		assertNotNull(found.objects);
		assertEquals("Kept XI", found.objects.get(0).getObject("name"));
	}
}
