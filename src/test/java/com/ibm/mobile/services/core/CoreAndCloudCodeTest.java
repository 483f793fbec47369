/*
 * Tests SDK initialization and the cloud-code HTTP service against SdkServer, with every test
 * calling Sdk.init first so that singletons from an earlier test are dropped. It checks that
 * initialization refuses a missing permission or a blank application id, and that the security
 * context set on the SDK rides on requests as headers until it is cleared. It also checks that
 * post, get and delete round-trip a document, that a request held back by a registered security
 * provider can be rebuilt and sent again with its streamed body, and that a request to a stopped
 * server fails. Each answer is awaited through Sdk.Reply, whose latch any of its three callbacks
 * releases.
 */
package com.ibm.mobile.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ibm.mobile.services.Sdk;
import com.ibm.mobile.services.cloudcode.IBMCloudCode;
import com.ibm.mobile.services.core.internal.plugins.IBMPluginManager;
import com.ibm.mobile.services.core.internal.plugins.security.impl.IBMNullSecurityProvider;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class CoreAndCloudCodeTest {

	/**
	 * Resets the singletons first, so initializeSDK runs its checks again instead of finding an
	 * earlier initialization. It passes only if a RuntimeException is thrown whose message
	 * contains cause, and that message doubles as the assertion text.
	 */
	private static void assertInitFails(String applicationId, String cause) {
		Sdk.reset();
		try {
			IBMBaaS.initializeSDK(RuntimeEnvironment.getApplication(), applicationId);
			fail("initializeSDK passed");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(cause));
		}
	}

	@Test
	public void initializeSdkNeedsThePermissionsAndAnApplicationId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// Internet is granted but wifi state is denied, so the first failure must name exactly the
		// wifi permission.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		assertInitFails(Sdk.APPLICATION_ID, "'android.permission.ACCESS_WIFI_STATE'");

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// A single space is expected to count as no application id at all.
		assertInitFails(new String(" "), "no applicationId was specified");

		// Sdk.init grants both permissions and uses the real id, which getApplicationId must then
		// return.
		Sdk.init();
		assertEquals(Sdk.APPLICATION_ID, IBMBaaS.getApplicationId());
	}

	@Test
	public void theSecurityContextGoesWithEveryRequestUntilCleared() throws Exception {
		Sdk.init();
		IBMCloudCode cloudCode = IBMCloudCode.initializeService("league");
		IBMBaaS.setSecurityContext(IBMBaaS.SecurityProvider.GOOGLE, "token-1");
		Sdk.Reply reply = new Sdk.Reply();
		cloudCode.get("whoami", reply);
		reply.await();
		// The provider name and token given to setSecurityContext must appear as these two headers
		// on the next request, read from what the server last recorded.
		assertEquals("token-1", SdkServer.start().lastHeaders.getFirst("IBM-Security-Token"));
		assertEquals("GOOGLE", SdkServer.start().lastHeaders.getFirst("IBM-Security-Provider"));

		IBMBaaS.clearSecurityContext();
		reply = new Sdk.Reply();
		cloudCode.get("whoami", reply);
		reply.await();
		// After clearSecurityContext the same request must carry neither header, so getFirst gives
		// null.
		assertNull(SdkServer.start().lastHeaders.getFirst("IBM-Security-Token"));
		assertNull(SdkServer.start().lastHeaders.getFirst("IBM-Security-Provider"));
	}

	@Test
	public void cloudCodeStoresServesAndDeletesDocuments() throws Exception {
		Sdk.init();
		IBMCloudCode cloudCode = IBMCloudCode.initializeService("league");
		JSONObject order = new JSONObject().put("team", "Arjun").put("points", 54);
		Sdk.Reply posted = new Sdk.Reply();
		cloudCode.post("/orders/7/", posted, order);
		assertEquals(200, posted.await().status);

		Sdk.Reply got = new Sdk.Reply();
		cloudCode.get("/orders/7/", got);
		// The body is parsed and serialized again, so it is compared in the same form as the
		// posted object.
		assertEquals(order.toString(), new JSONObject(got.await().body).toString());

		Sdk.Reply deleted = new Sdk.Reply();
		// Delete and get spell the path without slashes while post used "/orders/7/", so both
		// spellings must address the same document; after the delete, a get answers 404.
		cloudCode.delete("orders/7", deleted);
		assertEquals(200, deleted.await().status);
		Sdk.Reply gone = new Sdk.Reply();
		cloudCode.get("orders/7", gone);
		assertEquals(404, gone.await().status);
	}

	@Test
	public void aResponseTakenByTheSecurityProviderCanBeReplayedWithItsBody() throws Exception {
		Sdk.init();
		IBMPluginManager.getInstance().registerPlugin(new IBMSecurityProvider() {
			private boolean authenticated;

			@Override
			public IBMHttpRequest handleRequest(IBMHttpRequest request) {
				return request;
			}

			@Override
			public synchronized boolean handleResponse(IBMHttpRequest request, URLConnection response, InputStream input) {
				// The first response gets false and every later one gets true, so only the first
				// put ends in onSecurityHandling.
				boolean handled = authenticated;
				authenticated = true;
				return handled;
			}
		});
		try {
			// A one-element array lets the anonymous delegate store the captured request from
			// inside its callback.
			final IBMHttpRequest[] taken = new IBMHttpRequest[1];
			Sdk.Reply first = new Sdk.Reply() {
				@Override
				public void onSecurityHandling(IBMHttpRequest request) {
					taken[0] = request;
					super.onSecurityHandling(request);
				}
			};
			String order = "{\"team\":\"Liam\"}";
			IBMCloudCode.initializeService("league").put("replayed", first,
					new BufferedInputStream(new ByteArrayInputStream(order.getBytes("UTF-8"))), null);
			first.await();
			Thread.sleep(200); // the first request has ended
			Sdk.Reply replayed = new Sdk.Reply();
			// The builder copies the captured request under a new delegate; by now the provider
			// returns true, and the replay must reach onResponse with 200.
			new IBMHttpRequestBuilder(taken[0]).setDelegate(replayed).build().invoke();
			assertEquals(200, replayed.await().status);

			Sdk.Reply got = new Sdk.Reply();
			IBMCloudCode.getService().get("replayed", got);
			assertEquals(order, new JSONObject(got.await().body).toString());
		} finally {
			// Puts the null provider back even on failure, so later tests don't go through this
			// one.
			IBMPluginManager.getInstance().registerPlugin(new IBMNullSecurityProvider());
		}
	}

	@Test
	public void aRequestThatReachesNoServerFails() throws Exception {
		Sdk.init();
		// The server is stopped after init so nothing listens; finally starts it again for the
		// tests that follow.
		SdkServer.stop();
		try {
			Sdk.Reply reply = new Sdk.Reply();
			IBMCloudCode.initializeService("league").get("orders", reply);
			assertTrue(String.valueOf(reply.await().failure), reply.failure instanceof ConnectException);
		} finally {
			SdkServer.start();
		}
	}
}
