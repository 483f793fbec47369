package com.ibm.mobile.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.internal.IBMBaaSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sdk.SdkServer;

/** Starts the SDK as its callers do, against the SDK's stand-in server. */
public final class Sdk {

	public static final String APPLICATION_ID = "fantasy-test-app";

	private Sdk() {
	}

	/** Initializes the SDK with this test's application, as a new process would. */
	public static Application init() throws Exception {
		reset();
		SdkServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
		IBMBaaS.initializeSDK(app, APPLICATION_ID);
		return app;
	}

	/** Forgets an earlier initialization, as a new process would. */
	public static void reset() {
		ReflectionHelpers.setStaticField(IBMBaaS.class, "instance", null);
		ReflectionHelpers.setStaticField(IBMBaaSConfig.class, "instance", null);
	}

	/** A delegate that the test waits on: it keeps the status and body, or the failure. */
	public static class Reply implements IBMHttpRequestDelegate {
		private final CountDownLatch done = new CountDownLatch(1);
		public int status;
		public String body;
		public Exception failure;

		@Override
		public void onFailure(IBMHttpRequest request, Exception failure) {
			this.failure = failure;
			done.countDown();
		}

		@Override
		public void onResponse(IBMHttpRequest request, URLConnection connection, InputStream inputStream) {
			try {
				status = ((HttpURLConnection) connection).getResponseCode();
				body = IBMBaaSUtils.readStream(inputStream);
			} catch (IOException e) {
				failure = e;
			}
			done.countDown();
		}

		@Override
		public void onSecurityHandling(IBMHttpRequest request) {
			done.countDown();
		}

		public Reply await() throws InterruptedException {
			if (!done.await(20, TimeUnit.SECONDS)) {
				throw new AssertionError("no reply");
			}
			return this;
		}
	}
}
