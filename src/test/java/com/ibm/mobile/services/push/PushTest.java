/*
 * Tests the push service against SdkServer: device registration, tags and subscriptions, server
 * errors, delivery of GCM messages to a listener or holding them back, and the alarm that sends
 * metrics. Each test initializes the SDK and clears IBMPush's singleton before calling
 * initializeService. Result waits on a latch released by success or failure, and get rethrows the
 * failure so that a failed call fails the test.
 */
package com.ibm.mobile.services.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ibm.mobile.services.Sdk;
import com.ibm.mobile.services.push.db.MetricsDataAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sdk.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private IBMPush push;

	/** A listener the test waits on. */
	static class Result<T> implements IBMPushResponseListener<T> {
		final CountDownLatch done = new CountDownLatch(1);
		T response;
		IBMPushException failure;

		@Override
		public void onSuccess(T response) {
			this.response = response;
			done.countDown();
		}

		@Override
		public void onFailure(IBMPushException exception) {
			failure = exception;
			done.countDown();
		}

		/**
		 * Waits up to 20 seconds; on failure it throws the push exception instead of returning
		 * null.
		 */
		T get() throws Exception {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			if (failure != null) {
				throw failure;
			}
			return response;
		}
	}

	@Before
	public void start() throws Exception {
		app = Sdk.init();
		// each test starts as a new process would
		ReflectionHelpers.setStaticField(IBMPush.class, "instance", null);
		push = IBMPush.initializeService();
	}

	private String register() throws Exception {
		Result<String> registered = new Result<String>();
		push.register("fan-1", "consumer-1", registered);
		return registered.get();
	}

	@Test
	public void registerCreatesTheDeviceOnceAndFindsItAfter() throws Exception {
		String deviceId = register();
		assertNotNull(deviceId);
		// A second register must return the same id, so the device is found rather than created
		// twice.
		assertEquals(deviceId, register());
	}

	@Test
	public void tagsAndSubscriptions() throws Exception {
		register();
		Result<List<String>> tags = new Result<List<String>>();
		push.getTags(tags);
		// The server lists its tags in this order.
		assertEquals(Arrays.asList("match-alerts", "daily-results", "league-news"), tags.get());

		Result<String> subscribed = new Result<String>();
		push.subscribe("match-alerts", subscribed);
		assertEquals("match-alerts", subscribed.get());
		Result<List<String>> subscriptions = new Result<List<String>>();
		push.getSubscriptions(subscriptions);
		assertEquals(Arrays.asList("match-alerts"), subscriptions.get());

		Result<String> unsubscribed = new Result<String>();
		push.unsubscribe("match-alerts", unsubscribed);
		assertEquals("match-alerts", unsubscribed.get());
		Result<List<String>> none = new Result<List<String>>();
		push.getSubscriptions(none);
		assertEquals(Arrays.asList(), none.get());
	}

	@Test
	public void subscribeBeforeRegisterCallsNothing() throws Exception {
		Result<String> subscribed = new Result<String>();
		push.subscribe("match-alerts", subscribed);
		// Before register, subscribe is expected never to call back, so the latch must still be
		// closed after one second.
		assertFalse(subscribed.done.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void aServerErrorReachesOnFailure() throws Exception {
		register();
		Result<String> subscribed = new Result<String>();
		push.subscribe("no-such-tag", subscribed);
		// This awaits the latch directly because get would throw the expected failure; the
		// server's error text must reach onFailure.
		assertTrue(subscribed.done.await(20, TimeUnit.SECONDS));
		assertTrue(subscribed.failure.getMessage(), subscribed.failure.getMessage().contains("no such device or tag"));
	}

	/** GCM delivers a message to the application; the device then runs the service it starts. */
	private void deliverFromGcm(String id, String alert) {
		// The broadcast carries the RECEIVE action and the app's package as category. Idling the
		// main looper runs the receiver, which starts a service; that intent is then handled by
		// IBMPushIntentService, and a second idle runs whatever it posts to the main thread.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("id", id).putExtra("alert", alert));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(IBMPushIntentService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notificationsReachTheListenerOrWaitForIt() throws Exception {
		final List<String> received = new ArrayList<String>();
		IBMPushNotificationListener listener = new IBMPushNotificationListener() {
			@Override
			public void onReceive(IBMSimplePushNotification notification) {
				received.add(notification.getAlert());
			}
		};
		push.listen(listener);
		deliverFromGcm("m1", "Match starts at 2");
		assertEquals(Arrays.asList("Match starts at 2"), received);

		// After hold, a delivered message is not passed on; listening again delivers it after the
		// first one.
		push.hold();
		deliverFromGcm("m2", "Results are in");
		assertEquals(1, received.size());
		push.listen(listener);
		assertEquals(Arrays.asList("Match starts at 2", "Results are in"), received);
	}

	@Test
	public void theAlarmSendsTheMetricsAndClearsThem() throws Exception {
		String deviceId = register();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Fires the first scheduled alarm's PendingIntent, which is expected to send the stored
		// metrics.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		MetricsDataAccess stored = new MetricsDataAccess(app);
		// Polls the metrics table up to 200 times, 50 ms apart, opening and closing it each time,
		// until it is empty.
		for (int wait = 0; wait < 200; wait++) {
			stored.open();
			boolean cleared = stored.getAllMetrics().isEmpty();
			stored.close();
			if (cleared) {
				break;
			}
			Thread.sleep(50);
		}
		stored.open();
		assertTrue(stored.getAllMetrics().isEmpty());
		stored.close();
		// The server keeps metrics under application id and device id; at least these two actions
		// must be among them.
		JSONArray events = SdkServer.start().push.metrics.get(Sdk.APPLICATION_ID + "/" + deviceId);
		List<String> actions = new ArrayList<String>();
		for (int i = 0; i < events.length(); i++) {
			actions.add(events.getJSONObject(i).getString("action"));
		}
		assertTrue(actions.toString(), actions.containsAll(Arrays.asList("APP_OPENED", "OS_NOTIF_ENABLED")));
	}
}
