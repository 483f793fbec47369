package com.ibm.mobile.services.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.service.IBMBaaSService;
import com.ibm.mobile.services.push.internal.IBMPushInvoker;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.metrics.Manager;
import com.ibm.mobile.services.push.metrics.MetricAction;
import com.ibm.mobile.services.push.utils.HttpHelper;
import com.ibm.mobile.services.push.utils.ISO8601;
import com.ibm.mobile.services.push.wakeful.AlarmReceiver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton push service. register() runs a chain of callbacks: server settings, then GCM
 * registration on a background thread, then a device lookup, then POST, PUT or nothing. That chain
 * writes deviceId, deviceToken, regId and the status flags from callback and background threads.
 */
public class IBMPush extends IBMBaaSService {

	/**
	 * IBMPush name
	 */
	public static final String PREFS_NAME = "com.ibm.mobile.services.push";

	/**
	 * Device id
	 */
	static final String PREFS_DEVICE_ID = "DeviceId";

	/**
	 * Device token
	 */
	static final String PREFS_DEVICE_TOKEN = "DeviceToken";

	/**
	 * Consumer id
	 */
	static final String PREFS_CONSUMER_ID = "ConsumerId";

	/**
	 * Device alias
	 */
	static final String PREFS_DEVICE_ALIAS = "Alias";

	/**
	 * Notification message
	 */
	static final String PREFS_NOTIFICATION_MSG = "LatestNotificationMsg";

	/**
	 * Store the current instance of push
	 */
	private static IBMPush instance;

	/**
	 * A <code>Context</code> used for saving preferences and retrieving system
	 * services.
	 */
	private Context appContext = null;

	/**
	 * Save the consumer id and device alias when registration method is called.
	 */
	private String consumerId = null;
	private String deviceAlias = null;

	/**
	 * Save the GCM sender id and Xtify app id returned from the server.
	 */
	private String gcmSenderId = null;
	/**
	 * Null until the device lookup or registration returns a server device id. It is also stored
	 * under the key "deviceId" with the application id, and it forms the subscription URLs.
	 */
	private String deviceId = null;
	private String xtifyAppId = null;

	/**
	 * Save the GCM generated device token.
	 */
	private String deviceToken = null;

	/**
	 * Unique registration id(uuid) to identify a device during registration.
	 */
	private String regId = null;

	/**
	 * Application id.
	 */
	private String applicationId = null;

	/**
	 * Flag for token update status.
	 */
	private boolean isTokenUpdatedOnServer = false;

	/**
	 * A list which stores messages, when the dispatcher(onMessage) is fired.
	 * The messages are deliver to user's callback in order.
	 */
	private List<InternalPushMessage> pending = new ArrayList<InternalPushMessage>();

	/**
	 * GCM instance for registering device with GCM server.
	 */
	private GoogleCloudMessaging gcm;

	/**
	 * IBMPush url builder to generate request url based on current backend
	 * server configuration.
	 */
	private IBMPushUrlBuilder urlBuilder = null;

	/**
	 * User callback used to deliver incoming messages to her/him.
	 */
	private IBMPushNotificationListener notificationListener = null;

	/**
	 * IBMPush response callback for device registration
	 */
	private IBMPushResponseListener<String> registerResponseListener = null;

	/**
	 * Alarm receiver for periodic wakeup
	 */
	private AlarmReceiver alarmReceiver = null;

	/**
	 * Flag to check if the onMessage receever is registered.
	 */
	private boolean onMessageReceiverRegistered = false;

	/**
	 * Flag to check if the new registration is made by device.
	 */
	private boolean isNewRegistration = false;

	/**
	 * Flag to indicate if the device parameters has changed since the last
	 * registration/update.
	 */
	private boolean hasRegisterParametersChanged = false;

	/**
	 * A <code>BroadcastReceiver</code> that is notified whenever there is an
	 * incoming message
	 * <p>
	 * The message is queued and dispatched to the user callback defined in
	 * listen(). If the broadcast did not come from the notification bar, we
	 * return RESULT_OK so we don't break the sequence of broadcast receivers.
	 */
	private BroadcastReceiver onMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			IBMPushUtils.entering("IBMPush:onMessage.onReceive()");
			IBMPushUtils
					.debug("IBMPush:onMessage.onReceive() :: Successfully received message for dispatching");
			// retrieve the message from the intent
			synchronized (pending) {
				// The message is queued under the same lock dispatchPending uses, so concurrent
				// receipts keep their order.
				pending.add((InternalPushMessage) intent
						.getParcelableExtra("message"));
			}
			dispatchPending();
			boolean isFromNotificationBar = intent.getBooleanExtra(
					"notificationBar", false);
			if (!isFromNotificationBar) {
				// The result code is left alone for broadcasts from the notification bar.
				setResultCode(Activity.RESULT_OK);
			}
			IBMPushUtils.exiting("IBMPush:onMessage.onReceive()");
		}
	};

	/**
	 * This runs only inside initializeService's lock. Any failure is rethrown as RuntimeException
	 * before instance is assigned, so instance stays null and a later call tries again.
	 */
	private IBMPush() {
		try {
			IBMPushUtils.entering("IBMPush: initialize()");

			// Url builder is initiazed with the configured bluemix application
			// id
			this.urlBuilder = new IBMPushUrlBuilder(IBMBaaS.getApplicationId());
			// The application id is passed with every storeContentInSharedPreferences call in this
			// class.
			this.applicationId = IBMBaaS.getApplicationId();

			// Context for the shared preferences. Check if we initialized with
			// an Android context.
			this.appContext = IBMBaaSConfig.getInstance().getContext()
					.getApplicationContext();

			// Validate the parameters needed to initialize Android service.
			validateAndroidContext();

			// Create the alarm receiver and set the periodic alarm
			this.alarmReceiver = new AlarmReceiver();
			// The periodic alarm is set once per process, because the constructor runs only once.
			this.alarmReceiver.setAlarm(appContext);
			IBMPushUtils.exiting("IBMPush: initialize()");
		} catch (Exception exception) {
			IBMPushUtils
					.error("IBMPush.initalize() :: Error occured while initialization",
							exception);
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Initialize the IBM Push Notification API.
	 * 
	 * @return the singleton instance
	 * 
	 */
	public static synchronized IBMPush initializeService() {
		// Create a new instance.
		if (instance == null) {
			// logInitSuccess runs only on first creation. The APP_OPENED metric below is added on
			// every call.
			instance = new IBMPush();
			instance.logInitSuccess();
		}

		// Add the metrics for app opened
		Manager.addMetric(instance.appContext, MetricAction.APP_OPENED,
				ISO8601.toString(Calendar.getInstance()));
		return instance;
	}

	/**
	 * Unlike initializeService(), this never creates the instance.
	 */
	public static synchronized IBMPush getService() {
		if (instance == null) {
			throw new RuntimeException(
					"IBMPush was never initialized.  First call IBMPush.initializeService().");
		}
		return instance;
	}

	/**
	 * This method establishes the application as the receiver of future
	 * incoming messages.
	 * 
	 * @param notificationListener
	 *            the listener which is called when a message arrives at the
	 *            client device
	 */
	public void listen(IBMPushNotificationListener notificationListener) {
		IBMPushUtils.entering("IBMPush.listen()");
		// While the receiver is registered, a repeated listen() call changes nothing, and its
		// listener is ignored until hold() is called.
		if (!onMessageReceiverRegistered) {
			IBMPushUtils
					.debug("IBMPush.listen() :: Registering onMessage broadcast listener.");

			appContext
					.registerReceiver(
							onMessage,
							new IntentFilter(IBMPushUtils
									.getIntentPrefix(appContext)
									+ ".C2DM_MESSAGE"));

			onMessageReceiverRegistered = true;
			IBMPushUtils
					.debug("IBMPush.listen() :: Registered onMessage broadcast listener.");

			// The listener is assigned before the stored message is dispatched. dispatchPending
			// discards anything it dequeues while no listener is set.
			this.notificationListener = notificationListener;

			// Set the app in foreground mode.
			IBMPushIntentService.setAppForeground(true);

			// Check if we have pending notification saved in shared
			// preferences.
			// If we have deliver it to user
			InternalPushMessage message = getMessageFromSharedPreferences();

			// The stored message is removed from preferences when it is read, so it is delivered
			// at most once.
			if (message != null) {
				// Save the message in the pending queue.
				synchronized (pending) {
					pending.add(message);
				}
				dispatchPending();
			}
			// Notification bar entries are cleared once the app is listening.
			cancelAllNotification();
		} else {
			IBMPushUtils
					.debug("IBMPush.listen() :: onMessage broadcast listener has already been registered.");
		}
		IBMPushUtils.exiting("IBMPush.listen()");
	}

	/**
	 * This method will stop the client device from receiving incoming messages.
	 */
	public void hold() {
		IBMPushUtils.entering("IBMPush.hold()");

		// The listener is cleared first, so anything dispatched after this point is discarded.
		notificationListener = null;

		// Set the app in background mode.
		IBMPushIntentService.setAppForeground(false);

		// Unregister the onMessage receiver if it was registered by listen()
		if (onMessageReceiverRegistered) {
			try {
				// unregisterReceiver throws if the receiver is not registered. The error is
				// logged, and the flag is reset either way.
				appContext.unregisterReceiver(onMessage);
			} catch (Exception ex) {
				IBMPushUtils
						.warning("IBMPush : hold() :: " + ex.getMessage());
			}
			onMessageReceiverRegistered = false;
		}
		IBMPushUtils.exiting("IBMPush.hold()");
	}

	/**
	 * Check if push notification is supported on the device.
	 * 
	 * @return <code>true</code> if push is supported on the device.
	 */
	public boolean isPushSupported() {
		String release = Build.VERSION.RELEASE;
		// Only the first three characters are parsed. "4.4.2" gives "4.4", which is 4.4 and
		// supported. "2.1" gives 2.1, which is not. "10" gives 10.0.
		String version = release.substring(0, Math.min(3, release.length()));
		return (Double.valueOf(version) >= 2.2);
	}

	/**
	 * <p>
	 * This method registers a GCM device token with the IBMPush server. This
	 * method must be called before the IBMPush can be used by an application.
	 * Application is notified (via the callback) when registration is complete,
	 * using the device ID returned by the server.
	 * </p>
	 * <p>
	 * It triggers the following sequence:
	 * </p>
	 * <ol>
	 * <li>Retrieve the GCM SenderId from the server configuration.
	 * <li>Register with GCM in an AsyncTask to get the device token.
	 * <li>Look up the device on the IBMPush server. A new device is registered;
	 * an existing device with changed parameters is updated. The returned
	 * device ID is stored in the shared preferences.
	 * <li>Callback is called with a device ID passed in the parameter.
	 * </ol>
	 * 
	 * Note: Google Play Services package should be installed on your device
	 * before using IBMPush service.
	 * 
	 * @param alias
	 *            string that identifies the client.
	 * 
	 * @param consumerId
	 *            string that identifies the consumer of the device.
	 * 
	 * @param listener
	 *            callback for successful registration
	 */
	public void register(String alias, String consumerId,
			IBMPushResponseListener<String> listener) {

		IBMPushUtils.entering("IBMPush: register()");
		this.consumerId = consumerId;
		// The fields are set before the chain starts because its callbacks read them later. A
		// second register() call while one is still running replaces the alias, consumer id and
		// listener that the first chain compares against and reports to.
		this.deviceAlias = alias;
		// Every failure path and every success of the registration chain calls this listener
		// without a null check, so a null listener leads to a NullPointerException on a later
		// thread. register() returns before any of that work completes. The OS_NOTIF_ENABLED
		// metric is added whether or not registration succeeds.
		this.registerResponseListener = listener;

		// Registration with GCM is needed to get the device token.
		// This device token will be passed to IBMPush server to enable push
		// notifications.
		IBMPushUtils.debug("Retreiving GCMSenderId from server.");

		// Get the GCMSenderId from server and register in background
		getSenderIdFromServerAndRegisterInBackground();
		// Store the notifications enabled metrics
		Manager.addMetric(appContext, MetricAction.OS_NOTIF_ENABLED,
				ISO8601.toString(new Date()));

		IBMPushUtils.exiting("IBMPush: register()");
	}

	/**
	 * Adds the device to the supplied tag.
	 * 
	 * @param tagName
	 *            name of the tag
	 * @param listener
	 *            callback for successful subscription.
	 */
	public void subscribe(final String tagName,
			final IBMPushResponseListener<String> listener) {
		// If the device is not yet confirmed on the server, nothing is sent and the listener is
		// never called. Only an error is logged.
		if (isAbleToSubscribe()) {
			IBMPushUtils.debug("IBMPush.subscribe() : Subscribing to tag "
					+ tagName);

			IBMPushInvoker
					.newInstance()
					.setMethod(IBMPushInvoker.PushInvokerMethod.POST)
					.addHeaders()
					.setResourcePath(urlBuilder.getSubscriptionsUrl())
					.setContent(buildSubscription(tagName))
					.setResponseListener(
							new IBMPushResponseListener<JSONObject>() {
								public void onSuccess(JSONObject response) {
									IBMPushUtils.debug("Subscription for tag "
											+ tagName + " created");
									listener.onSuccess(tagName);
								}

								public void onFailure(IBMPushException exception) {
									IBMPushUtils
											.error("Error subscribing tag "
													+ tagName
													+ " . Error Message : "
													+ exception.getMessage());
									listener.onFailure(exception);
								}
							}).execute();
		}
	}

	/**
	 * Removes the device from the supplied tag.
	 * 
	 * @param tagName
	 *            name of the tag.
	 * @param listener
	 *            callback for successful unsubscription.
	 */
	public void unsubscribe(final String tagName,
			final IBMPushResponseListener<String> listener) {
		// This has the same gate as subscribe(). Before registration completes, the listener is
		// never called.
		if (isAbleToSubscribe()) {
			IBMPushUtils.debug("IBMPush.unsubscribe() : Unsubscribing from tag "
					+ tagName);

			IBMPushInvoker
					.newInstance()
					.setMethod(IBMPushInvoker.PushInvokerMethod.DELETE)
					.setResourcePath(
							urlBuilder.getSubscriptionsUrl(deviceId, tagName))
					.setResponseListener(
							new IBMPushResponseListener<JSONObject>() {

								public void onSuccess(JSONObject response) {
									IBMPushUtils
											.debug("Subscription for tag "
													+ tagName + " deleted");
									listener.onSuccess(tagName);
								}

								public void onFailure(IBMPushException exception) {
									IBMPushUtils
											.error("Error unsubscribing tag "
													+ tagName
													+ ". Error Message :"
													+ exception.getMessage());
									listener.onFailure(exception);
								}
							}).execute();
		}
	}

	/**
	 * Retrieves the collection of tag names specified in the IBM BaaS service
	 * instance this application is associated with.
	 * 
	 * @param listener
	 *            - callback for successful retrieval.
	 */
	public void getTags(final IBMPushResponseListener<List<String>> listener) {

		IBMPushUtils.debug("IBMPush.getTags() : Retrieving the tags");

		IBMPushInvoker
				.newInstance()
				.setMethod(IBMPushInvoker.PushInvokerMethod.GET)
				.setResourcePath(urlBuilder.getTagsUrl())
				.setResponseListener(
						new IBMPushResponseListener<JSONObject>() {

							@Override
							public void onSuccess(JSONObject response) {
								IBMPushUtils
										.debug("getTags Response : "
												+ response.toString());

								List<String> tagNames = new ArrayList<String>();
								try {
									// A missing "tags" key or an entry without "name" throws
									// JSONException, which is reported through onFailure. An empty
									// array yields an empty list passed to onSuccess.
									JSONArray tags = (JSONArray) response
											.get("tags");
									for (int tagsIdx = 0, tagsCnt = tags
											.length(); tagsIdx < tagsCnt; tagsIdx++) {
										tagNames.add(tags.getJSONObject(
												tagsIdx).getString("name"));
									}

								} catch (JSONException exception) {
									IBMPushUtils.error(
											"IBMPush.getTags() failed. ",
											exception);
									listener.onFailure(new IBMPushException(
											exception));
									return;
								}
								listener.onSuccess(tagNames);
							}

							@Override
							public void onFailure(IBMPushException exception) {
								IBMPushUtils.error("getTags failed "
										+ exception.getMessage());
								listener.onFailure(exception);
							}
						}).execute();
	}

	/**
	 * Retrieves the collection of tags a device is subscribed to.
	 * 
	 * @param listener
	 *            - callback for successful retrieval.
	 */
	public void getSubscriptions(
			final IBMPushResponseListener<List<String>> listener) {

		IBMPushUtils
				.debug("IBMPush.getSubscriptions() : Fetch all subscriptions for the device");

		IBMPushInvoker
				.newInstance()
				.setMethod(IBMPushInvoker.PushInvokerMethod.GET)
				.setResourcePath(
						urlBuilder.getSubscriptionsUrl(deviceId, null))
				.setResponseListener(
						new IBMPushResponseListener<JSONObject>() {
							public void onSuccess(JSONObject response) {
								IBMPushUtils
										.debug("getSubscriptions succesfull : "
												+ response.toString());

								List<String> tagNames = new ArrayList<String>();
								try {
									// This follows the same rules as getTags, but reads
									// "subscriptions" and each entry's "tagName".
									JSONArray tags = (JSONArray) response
											.get("subscriptions");

									for (int tagsIdx = 0, tagsCnt = tags
											.length(); tagsIdx < tagsCnt; tagsIdx++) {
										tagNames.add(tags.getJSONObject(
												tagsIdx)
												.getString("tagName"));
									}
								} catch (JSONException exception) {
									listener.onFailure(new IBMPushException(
											exception));
									return;
								}
								listener.onSuccess(tagNames);
							}

							@Override
							public void onFailure(IBMPushException exception) {
								IBMPushUtils
										.error("Failed to retrieve subscriptions. "
												+ exception.getMessage());
								listener.onFailure(exception);

							}
						}).execute();
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(appContext);
					}
					IBMPushUtils
							.debug("Registering with GCM with SenderId: "
									+ gcmSenderId);
					// gcm.register() blocks on the network, which is why it runs inside
					// doInBackground.
					deviceToken = gcm.register(gcmSenderId);
					gcm.close();

					IBMPushUtils
							.debug("Successfully registered with GCM. Returned deviceToken: "
									+ deviceToken);

					// regId must exist before the lookup, since the lookup filters on it.
					computeRegId();
					// The lookup request is issued from this background thread. Its result arrives
					// later through the listener callbacks.
					verifyDeviceRegistration();
				} catch (IOException ex) {
					msg = ex.getMessage();
					IBMPushUtils.error("Failed to register at GCM Server. "
							+ msg);
					// Only IOException is caught here. The failure is reported to the caller from
					// the background thread.
					registerResponseListener.onFailure(new IBMPushException(msg));
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	/**
	 * Compute a unique registration id(uuid) to identify the device during
	 * registration. It is derived from the Android id, the Wi-Fi MAC address
	 * (if available) and the package name.
	 */
	private void computeRegId() {
		IBMPushUtils.debug("IBMPush: Computing device's registrationId");

		// Example: ANDROID_ID "a1b2", no Wi-Fi feature and package "com.example.app" give the name
		// "a1b2com.example.app". That name always maps to the same version-3 (MD5) UUID. If
		// ANDROID_ID is null, string concatenation starts the name with the text "null".
		String macAddr = null;
		if (appContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI)) {
			WifiManager wfManager = (WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wfManager.getConnectionInfo();
			macAddr = wifiinfo.getMacAddress();
		}

		String regIdSource = Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String packageName = appContext.getPackageName();

		// Verify if the strings are non-null and combine it
		if (macAddr != null) {
			regIdSource += macAddr;
		}

		if (packageName != null) {
			regIdSource += packageName;
		}

		// Generate a unique id out of the combined string
		regId = UUID.nameUUIDFromBytes(regIdSource.getBytes()).toString();

		IBMPushUtils.debug("Generated RegId is: " + regId);
	}

	/**
	 * Verify if device is already registered on server. If not, register it;
	 * if its parameters have changed, update it.
	 * 
	 * @return always true.
	 */
	private boolean verifyDeviceRegistration() {
		String path = urlBuilder.getDevicesUrl();
		// The lookup uses the regId so that the device finds its existing server record. regId is
		// derived only from device and package values, so it stays the same for the same inputs.
		path += "?filter=registrationId == " + regId + "&expand=true";

		IBMPushInvoker
				.newInstance()
				.setMethod(IBMPushInvoker.PushInvokerMethod.GET)
				.setResourcePath(path)
				.setResponseListener(
						new IBMPushResponseListener<JSONObject>() {
							public void onSuccess(JSONObject response) {
								IBMPushUtils
										.debug("Response from server for getDeviceRegistration: "
												+ response.toString());

								try {
									JSONArray devices = (JSONArray) response
											.get("devices");
									// An empty "devices" array means no record exists for this
									// regId, so the device is POSTed. Otherwise only the first
									// entry is compared. If alias, consumer id or token differ,
									// the device is PUT. A null alias or consumerId never equals
									// the returned string, so passing null to register() always
									// leads to an update.
									if (devices.length() == 0) {
										// No details returned. Register on
										// server.
										isNewRegistration = true;
										updateTokenCallback(deviceToken);
									} else {
										String retAlias = devices
												.getJSONObject(0).getString(
														"alias");
										String retConsumerId = devices
												.getJSONObject(0).getString(
														"consumerId");
										String retToken = devices
												.getJSONObject(0).getString(
														"token");
										String retDeviceId = devices
												.getJSONObject(0).getString(
														"deviceId");

										if (retAlias.equals(deviceAlias)
												&& retConsumerId
														.equals(consumerId)
												&& retToken.equals(deviceToken)) {
											// All details returned are same as
											// the ones with the user.
											// Dont register again on server.

											// Update deviceId, store in shared
											// prefs.
											deviceId = retDeviceId;
											isTokenUpdatedOnServer = true;
											IBMPushUtils
													.storeContentInSharedPreferences(
															appContext,
															applicationId,
															"deviceId",
															deviceId);
											registerResponseListener.onSuccess(deviceId);

										} else {
											// Details returned does not match
											// with details in memory.
											// Update parameters on server with
											// in-memory details.
											deviceId = retDeviceId;
											IBMPushUtils
													.storeContentInSharedPreferences(
															appContext,
															applicationId,
															"deviceId",
															deviceId);
											// Indicate update.
											hasRegisterParametersChanged = true;
											updateTokenCallback(deviceToken);
										}

									}
								} catch (JSONException e) {
									IBMPushUtils
											.error("Exception caught while parsing returned JSON array. "
													+ e.getMessage());
									registerResponseListener.onFailure(new IBMPushException(e));
								}
							}

							@Override
							public void onFailure(IBMPushException exception) {
								IBMPushUtils
										.error("Failed to retrieve current device registration details. "
												+ exception.getMessage());
								registerResponseListener.onFailure(new IBMPushException(exception
										.getMessage()));
							}
						}).execute();

		// The return value is always true and carries no result. The outcome is reported only
		// through the registration listener.
		return true;
	}

	/**
	 * Called after GCM generates a device token.
	 * <p>
	 * For a new registration the device is registered on the server with a
	 * POST. If the registration parameters have changed, the device is updated
	 * with a PUT. Otherwise the device ID is passed to the onSuccess()
	 * callback.
	 * 
	 * @param newDeviceToken
	 *            the new device token
	 */
	private void updateTokenCallback(String newDeviceToken) {
		// The flags are cleared as soon as the request is issued, not when it succeeds.
		if (isNewRegistration) {
			IBMPushUtils
					.debug("IBMPush : Device registering with push server for the first time.");

			// POST without a previous device token
			IBMPushInvoker
					.newInstance()
					.setMethod(IBMPushInvoker.PushInvokerMethod.POST)
					.addHeaders()
					.setResourcePath(urlBuilder.getDevicesUrl())
					.setContent(buildDevice())
					.setResponseListener(getDeviceRegistrationListener())
					.execute();
			isNewRegistration = false;
		} else if(hasRegisterParametersChanged) {
			IBMPushUtils
			.debug("IBMPush: Device is already registered.  Registration parameters has changed, so updating parameters.");

			IBMPushInvoker
			.newInstance()
			.setMethod(IBMPushInvoker.PushInvokerMethod.PUT)
			.addHeaders()
			.setResourcePath(urlBuilder.getDeviceIdUrl(deviceId))
			.setContent(buildDevice())
			.setResponseListener(getDeviceUpdateListener())
			.execute();
			
			//Reset the flag
			hasRegisterParametersChanged = false;
			
		}else {
			// Neither flag is set, so nothing changed on the server. Success is reported with the
			// device id already known.
			isTokenUpdatedOnServer = true;
			registerResponseListener.onSuccess(deviceId);
		}
	}

	private IBMPushResponseListener<JSONObject> getDeviceRegistrationListener() {
		return new IBMPushResponseListener<JSONObject>() {
			public void onSuccess(JSONObject deviceDetail) {
				try {
					deviceId = deviceDetail.getString("deviceId");
					IBMPushUtils.storeContentInSharedPreferences(appContext,
							applicationId, "deviceId", deviceId);
				} catch (JSONException e) {
					IBMPushUtils
							.error("Error: Missing deviceId in IBM Push server response : "
									+ e.getMessage());
				}
				isTokenUpdatedOnServer = true;
				registerResponseListener.onSuccess(deviceId);

			}

			@Override
			public void onFailure(IBMPushException exception) {
				isTokenUpdatedOnServer = false;
				IBMPushUtils
						.error("Failed to register device on IBM Push server : "
								+ exception.getMessage());
				registerResponseListener.onFailure(exception);
			}
		};
	}

	private IBMPushResponseListener<JSONObject> getDeviceUpdateListener() {
		return new IBMPushResponseListener<JSONObject>() {
			public void onSuccess(JSONObject deviceDetail) {
				isTokenUpdatedOnServer = true;
				registerResponseListener.onSuccess(deviceId);
			}

			@Override
			public void onFailure(IBMPushException exception) {
				isTokenUpdatedOnServer = false;
				IBMPushUtils
						.error("Failed to update token on IBM Push server : "
								+ exception.getMessage());
				registerResponseListener.onFailure(exception);
			}
		};
	}

	/**
	 * Create the device object sent to the server.
	 * 
	 * @return The JSONObject that represents the device object
	 */
	private JSONObject buildDevice() {
		JSONObject device = new JSONObject();

		try {
			// deviceId is sent only when it is already known. The first POST therefore has no
			// deviceId, and a PUT carries the id returned by the lookup.
			if (deviceId != null && deviceId.length() > 0) {
				device.put("deviceId", deviceId);
			}
			device.put("registrationId", regId);
			device.put("consumerId", consumerId);
			device.put("alias", deviceAlias);
			device.put("token", deviceToken);
			device.put("platform", "G");
			return device;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create the subscription object for the given tag.
	 * 
	 * @param tagName
	 *            name of the tag
	 * @return The JSONObject that represents the subscription object
	 */
	private JSONObject buildSubscription(String tagName) {
		JSONObject subscriptionObject = new JSONObject();

		try {
			subscriptionObject.put("deviceId", deviceId);
			subscriptionObject.put("tagName", tagName);
			return subscriptionObject;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// Check the flag for device token on server
	private boolean isAbleToSubscribe() {
		// This is the gate for subscribe() and unsubscribe(). It becomes true only after the
		// server has confirmed the device: a matching lookup, a successful POST or PUT, or no
		// change needed.
		boolean isAble = true;
		if (!isTokenUpdatedOnServer) {
			isAble = false;
			IBMPushUtils
					.error("Can't subscribe, notification token is not updated on the server");
		}
		return isAble;
	}

	/**
	 * Cancels all the notifications from the notification bar.
	 */
	private void cancelAllNotification() {
		NotificationManager notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Pull a message from the pending messages list and deliver it to the
	 * registered notification listener.
	 */
	private void dispatchPending() {
		// The lock on pending is held only while the head is removed. Listener callbacks therefore
		// run outside the lock, and onMessage can keep queuing during delivery. Messages go out in
		// arrival order (remove(0)). A message taken while no listener is set is discarded, not
		// kept.
		while (true) {
			InternalPushMessage message = null;
			synchronized (pending) {
				if (pending.size() > 0) {
					message = pending.remove(0);
				}
			}
			// no more pending messages
			if (message == null) {
				break;
			}

			// Deliver the message to the registered listener
			if (notificationListener != null) {
				IBMSimplePushNotification simpleNotification = new IBMSimplePushNotification(
						message);
				IBMPushUtils
						.debug("IBMPushService : Calling notification listener of the application");
				notificationListener.onReceive(simpleNotification);
				// One SN_CLICKED metric is added per message actually delivered to a listener.
				Manager.addMetric(appContext, MetricAction.SN_CLICKED,
						message.getId());
			}
		}
	}

	private String getRichNotificationUrl(InternalPushMessage message) {

		return "http://sdk.api.xtify.com/2.0/rn/" + deviceId + "/details?appKey="
				+ xtifyAppId + "&mid=" + message.getMid();

	}

	private class GetNotifTask extends AsyncTask<Void, Void, RichNotification> {
		RichNotification rn;
		String rnQuery = null;
		String TAG = "getNotificationAsyncTask";
		IBMPushNotificationListener notificationListener;
		InternalPushMessage message;

		public GetNotifTask(String url,
				IBMPushNotificationListener notificationListener,
				InternalPushMessage message) {
			rnQuery = url;
			this.notificationListener = notificationListener;
			this.message = message;
		}

		@Override
		protected RichNotification doInBackground(Void... params) {

			try {
				Log.i(TAG, "Rn Query is : " + rnQuery);
				HttpHelper.Response resp = HttpHelper.get(rnQuery);

				if (resp.getHttpResponseCode() == HttpURLConnection.HTTP_OK
						|| resp.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
					ArrayList<RichNotification> rnList = RichNotification
							.getRnFromJsonString(resp.getResponseMessage());
					if (rnList.size() > 0) {
						rn = rnList.get(0);
					}
				}
			} catch (Exception exp) {
			}

			return rn;
		}

		@Override
		protected void onPostExecute(RichNotification resultRN) {
			if (resultRN != null) {
				rn = resultRN;
				message.setHtmlContent(rn.getContent());
				new IBMRichPushNotification(message);
			} else if (rn == null) {
				rn = new RichNotification(null, null, null,
						"Content unavailable", "", "", null, null, null, null);
			}
		}
	}

	/**
	 * Validate the Context. The Context is used for accessing preferences and
	 * system services and must be validated prior to use.
	 * 
	 * @throws RuntimeException
	 *             if this Context is <code>null</code>
	 * @throws RuntimeException
	 *             if the Android version is less than 2.2
	 * @throws RuntimeException
	 *             if Google play services is not installed
	 * @throws RuntimeException
	 *             if Google play services is not enabled
	 */
	private void validateAndroidContext() {
		if (appContext == null) {
			String errorMsg = "Android context cannot be null. Pass a valid android context.";
			throw new RuntimeException(errorMsg);
		}

		// FROYO is API level 8, which is Android 2.2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			String errorMsg = "The current Android version "
					+ Build.VERSION.RELEASE
					+ " not allowed to work with push.";
			throw new RuntimeException(errorMsg);
		}

		// Verify that Google play services is installed, so that we do not
		// get any exceptions while retrieving GCM sender id
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(appContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				IBMPushUtils
						.warning("Newer version of Google play services is available.");
			} else if (resultCode == ConnectionResult.SERVICE_MISSING) {
				throw new RuntimeException(
						"Google Play Services is not installed on your device.");
			} else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
				throw new RuntimeException(
						"Google Play Services is disabled on your device.");
			}
		}
	}

	/**
	 * Returns the notification saved in preferences and removes it. It returns null when nothing
	 * is saved, or after logging a warning when the JSON cannot be parsed.
	 */
	private InternalPushMessage getMessageFromSharedPreferences() {
		IBMPushUtils.entering("IBMPush:getMessageFromSharedPreferences()");
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		String msg = sharedPreferences.getString(PREFS_NOTIFICATION_MSG, null);

		InternalPushMessage message;
		if (msg != null) {
			try {
				IBMPushUtils
						.debug("IBMPush:getMessageFromSharedPreferences() :: Notification retrieved from SharedPreferences : "
								+ msg);
				message = new InternalPushMessage(new JSONObject(msg));

				// Delete the saved message.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				IBMPushUtils
						.debug("IBMPush:getMessageFromSharedPreferences() :: Clearing saved notification from SharedPreferences : "
								+ msg);
				editor.remove(PREFS_NOTIFICATION_MSG);
				// commit() writes synchronously, so the removal is on disk before the message is
				// returned.
				editor.commit();

				IBMPushUtils
						.debug("IBMPush:getMessageFromSharedPreferences() :: Cleared notification from SharedPreferences : "
								+ msg);
				IBMPushUtils
						.exiting("IBMPush:getMessageFromSharedPreferences()");
				return message;
			} catch (JSONException e) {
				IBMPushUtils.warning("getMessageFromSharedPreferences() :: "
						+ e);
			}
		}

		IBMPushUtils.exiting("IBMPush:getMessageFromSharedPreferences()");
		return null;
	}

	/**
	 * Getting GCM Sender Id from the server configuration, then registering
	 * with GCM in background.
	 */
	private void getSenderIdFromServerAndRegisterInBackground() {
		IBMPushUtils
				.debug("IBMPush.getSenderIdFromServer() : Getting GCMSenderId from current server configuration.");

		IBMPushInvoker
				.newInstance()
				.setMethod(IBMPushInvoker.PushInvokerMethod.GET)
				.setResourcePath(urlBuilder.getSettingsUrl())
				.setResponseListener(
						new IBMPushResponseListener<JSONObject>() {

							@Override
							public void onSuccess(JSONObject response) {
								try {
									String senderId = null;
									String xtifyKey = null;
									// Only the exact value "sandbox" selects the sandbox
									// credentials. Any other environment uses the production ones.
									// A missing key throws JSONException, which is reported as a
									// missing sender id.
									if (response.getString("environment")
											.equals("sandbox")) {
										senderId = response
												.getJSONObject(
														"gcmSandboxCredentials")
												.getString("senderId");
										xtifyKey = response.getJSONObject(
												"gcmSandboxCredentials")
												.getString("xtifyAppKey");
									} else {
										senderId = response
												.getJSONObject(
														"gcmProductionCredentials")
												.getString("senderId");
										xtifyKey = response
												.getJSONObject(
														"gcmProductionCredentials")
												.getString("xtifyAppKey");

									}
									IBMPushUtils
											.debug("SenderId returned from server is: "
													+ senderId);
									IBMPushUtils
											.debug("Xtify App Key returned from server.");

									if (senderId == null || xtifyKey == null) {
										String errString = "senderId or xtifyAppKey is not configured in the backend application";
										IBMPushUtils.error(errString);
										registerResponseListener.onFailure(
												new IBMPushException(
														errString));
									}

									gcmSenderId = senderId;
									xtifyAppId = xtifyKey;

									// Both values are stored under the application id before GCM
									// registration starts.
									IBMPushUtils
											.storeContentInSharedPreferences(
													appContext, applicationId,
													"senderId",
													gcmSenderId);
									IBMPushUtils
											.storeContentInSharedPreferences(
													appContext, applicationId,
													"xtifyAppKey",
													xtifyAppId);
									// GCM registration needs gcmSenderId, so it can start only
									// after this response.
									registerInBackground();
								} catch (JSONException e) {
									String errString = "Sender Id is not configured in the backend application";
									IBMPushUtils
											.error("Error while retrieving GCM Sender Id from server. "
													+ errString);
									registerResponseListener
											.onFailure(new IBMPushException(
													errString));

								}

							}

							@Override
							public void onFailure(IBMPushException exception) {
								IBMPushUtils
										.error("Error while retrieving GCM SenderId from server: "
												+ exception.getMessage());
								// A failure of the settings request goes straight to the caller's
								// registration listener, and GCM registration is never attempted.
								registerResponseListener.onFailure(exception);
							}
						}).execute();

	}
}
