package com.ibm.mobile.services.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.service.IBMBaaSService;
import com.ibm.mobile.services.data.internal.Connection;
import com.ibm.mobile.services.data.internal.DataServiceEnvironmentFactory;
import com.ibm.mobile.services.data.internal.DataServiceInstance;
import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceMessage;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
import com.ibm.mobile.services.data.internal.IBMBaaSImpl;
import com.ibm.mobile.services.data.internal.JSONCallback;
import com.ibm.mobile.services.data.internal.Message;
import com.ibm.mobile.services.data.internal.MessageAdapter;
import com.ibm.mobile.services.data.internal.SendCallbacks;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the Data service.
 */
public class IBMData extends IBMBaaSService {

	private static final String TAG = "DataServicePlugin";

	private static IBMBaaSImpl mSingleton;

	private static final long DEFAULT_SEND_TIMEOUT = 10000;

	/** Event category value used to track foundation service events. */
	private static final String MBaaS_Category_FOUNDATION = "MBaaS_Foundation";

	/**
	 * Used to flag while enabling/disabling local storage. It Turns ON or OFF the local storage of cloud data on the
	 * device itself.
	 */
	private boolean useLocalStore_ = true;

	private static final String CONTEXT_ROOT = "/data";

	private final LinkedHashMap<String, Map<String, Long>> mEventCatDict = new LinkedHashMap<String, Map<String, Long>>();

	private boolean mConnected;

	protected final Map<String, DataServiceInstance> mServices = new HashMap<String, DataServiceInstance>();

	protected final LinkedHashMap<Object, DataServiceMessage> mMessages = new LinkedHashMap<Object, DataServiceMessage>();

	protected final DataServiceEnvironmentFactory mEnvironmentFactory = new DataServiceEnvironmentFactory();

	private long mConnectedSeconds;

	private Connection<Message> mConnection;

	private String mSessionId;

	private Timer mConnectedTimer;

	private static final int TIME_DELAY_CONNECTION_RETRY = 10;

	private static IBMData instance = null;

	/**
	 * This method gets the singleton instance of the Data service.
	 * 
	 * @return The singleton instance of the Data service.
	 */
	public synchronized static IBMData getService() {
		// Callers must run initializeService first; there is no lazy creation here.
		if (instance == null) {
			throw new RuntimeException(
					"IBMData was not initialized.  Please call IBMData.initializeService().");
		}
		return instance;
	}

	private String baseUrl;

	private String mClientId;

	private String appId;

	private Context mAndroidAppContext;

	private BaasSqliteClientAdpater mSqliteJsonAdapter;

	/**
	 * baseUrl stays null when the "endpoint" parameter is absent or unreadable. initializeService
	 * then fills in a default.
	 */
	protected IBMData() {
		if (this.params != null) {
			if (this.params.has("endpoint")) {
				try {
					this.baseUrl = this.params.getString("endpoint");
				} catch (JSONException e) {
					Log.w(TAG, String.format(Messages.errorReadingEndpointParam, e));
				}
			}
		}
	}

	/**
	 * This method initializes the Data service. This should be the first thing you invoke before trying to access the
	 * Data service.
	 * 
	 * @return The singleton instance of the Data service.
	 */
	public synchronized static IBMData initializeService() {
		// Only the first call builds and configures the instance. Later calls return it unchanged,
		// even if the configuration has changed.
		if (instance == null) {
			instance = new IBMData();
			IBMBaaSConfig config = IBMBaaSConfig.getInstance();
			// The default is the BaaS URL followed by "/data".
			if (instance.baseUrl == null) {
				// use default value
				instance.baseUrl = config.getBaaSURL() + CONTEXT_ROOT;
			}
			// Without an application id, a random UUID stands in so that initialization can still
			// complete.
			try {
				instance.appId = config.getApplicationId();
			} catch (RuntimeException e) {
				// no application id.  Generate a random one to use as a placeholder
				// until the app is bound to a backend
				instance.appId = UUID.randomUUID().toString();
				Log.e(TAG, Messages.errorNoAppId);
			}

			// Initialize all className service pairs.
			IBMBaaSImpl mgr = getSingleton();
			// This initializes the IBMBaaSImpl singleton, not this IBMData's own init.
			mgr.init(config.getContext(),
					instance.getBaseUrl(),
					instance.getAppId(),
					instance.getAppKey());

			instance.logInitSuccess();
		}

		return instance;
	}

	/**
	 * Returns the singleton IBMBaaSImpl instance, creating it if it does not exist yet.
	 */
	public synchronized static IBMBaaSImpl getSingleton() {
		if (mSingleton == null) {
			mSingleton = new IBMBaaSImpl();
		}
		return mSingleton;
	}

	private String getBaseUrl() {
		return this.baseUrl;
	}

	private String getAppId() {
		return this.appId;
	}

	/**
	 * Computed once and cached. The range is 900,000,000 and nextDouble is in [0,1), so the suffix
	 * runs from 100000000 to 999999999 and always fits an int. For example, "abc" gives
	 * "abc-123456789".
	 */
	private String getAppKey() {
		if (mClientId == null) {
			// client id is instance specific. It allows multiple instances of backend against one backend appId without conflict
			long start = 100000000;
			long end = 999999999;
			Random random = new Random();
			long range = end - start + 1;
			long fraction = (long) (range * random.nextDouble());
			int randomNumber = (int) (fraction + start);
			mClientId = getAppId() + "-" + Integer.toString(randomNumber);
		}
		return mClientId;
	}

	/**
	 * This method returns the DataServiceInstance for the specified service name.
	 * 
	 * @param name The service name.
	 * 
	 * @return The DataServiceInstance for the specified service name.
	 */
	public DataServiceInstance serviceByName(String name) {
		final DataServiceInstance result;
		synchronized (mServices) {
			result = mServices.get(name);
		}
		return result;
	}

	/**
	 * Returns the application context. This may be null.
	 */
	public Context getAndroidContext() {
		return mAndroidAppContext;
	}

	/**
	 * Save pending local store for all apps of this sdk.
	 */
	public synchronized void saveSDKState() {
		// A failure to clear local persistence is only logged; pending objects are still written.
		if (useLocalStore_ && mSqliteJsonAdapter != null) {
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			try {
				DataServiceObjectInternal.clearLocalPersistence();
			} catch (IBMDataException e) {
				Log.d("IBMBaaSImpl->savePendingObjects(ctx)", e.getMessage());
			}

			dsInternal.writePendingObjectsToLocalStore(this, false);
		}
	}

	/**
	 * This method stops any future access to the Data service.
	 */
	public synchronized void stop() {

		// The connection is nulled so that a later init starts a new one.
		if (mSqliteJsonAdapter != null) {
			mSqliteJsonAdapter.stop();
		}
		if (mConnection != null) {
			mConnection.stop();
			mConnection = null;
		}
		// The session ends with the connection; the next init connects anew.
		mSessionId = null;
		mConnected = false;
		connectionTimerStop();

		mAndroidAppContext = null;
	}

	/**
	 * This method initializes the Data service.
	 * 
	 * @param context Application context. cannot be null.
	 * @param baseUrl The service Url. cannot be null.
	 * @param appId The application Id. cannot be null.
	 * @param appKey The unique identifier for application instance or this copy of applicationenvironment. cannot be null.
	 */
	public synchronized void init(Context context, String baseUrl, String appId, String appKey) {

		// The connection is created only if none exists. The local store is reinitialized and
		// reread on every call.
		this.mAndroidAppContext = context;

		// Start Connection Message Adapter
		if (this.mConnection == null) {
			this.mConnection = new Connection<Message>(baseUrl, appId, appKey, new MessageAdapter()) {

				@Override
				protected void handle(Message msg) {
					receivedMessage(msg);
				}
			};
			this.mConnection.start();
		}
		// Initialize local store configuration parameters
		if (useLocalStore_) {
			this.initSqliteAdapter(context);
			// Read all pending objects for sync from the local store
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			dsInternal.readPendingObjectsFromLocalStore(this, false);
		}
	}

	/**
	 * Returns the storage manager for the client data offline support.
	 * 
	 * @return BaasSqliteClientAdpater
	 *         a reference to SQLite data storage
	 */
	public BaasSqliteClientAdpater getSQLiteAdapter() {
		return mSqliteJsonAdapter;
	}

	private void initSqliteAdapter(Context context) {
		// Clean up app ID into db name format
		IBMBaaSConfig config = IBMBaaSConfig.getInstance();
		// Reads the configured application id directly, not the UUID placeholder from
		// initializeService.
		String appId = config.getApplicationId();
		String shortAppId = this.convertAppid(appId, 16);
		String dbName = "LS_" + shortAppId;
		this.mSqliteJsonAdapter = BaasSqliteClientAdpater.getInstance(context, dbName, appId);
	}

	/*
	 * convertAppid is to cleanup and shorten appID to proper db name:
	 * only the characters [A-Z][a-z][0-9][_] are kept and the result is cut to truncateLen characters.
	 */
	private String convertAppid(String str, int truncateLen) {

		// Example: "ab-12.cd_ef" becomes "ab12cd_ef". A 20-character cleaned id is cut to its
		// first 16 characters. An id with no kept characters yields the name "LS_".
		String cleanAppId = str.replaceAll("[^A-Za-z0-9_]", "");
		if (cleanAppId.length() > truncateLen) {
			cleanAppId = cleanAppId.substring(0, truncateLen);
		}
		return cleanAppId;
	}

	/**
	 * Records an event.
	 * 
	 * @param event The event name
	 * @param cat The category name
	 * @param num The amount to add to the event counter
	 */
	protected void event(String event, String cat, int num) {
		// Counters are grouped by category, in insertion order. A negative num lowers the count.
		synchronized (mEventCatDict) {
			Map<String, Long> dict = mEventCatDict.get(cat);
			if (dict == null) {
				dict = new LinkedHashMap<String, Long>();
				mEventCatDict.put(cat, dict);
			}
			Long eventNumber = dict.get(event);
			if (eventNumber == null) {
				eventNumber = 0L;
			}
			eventNumber += num;

			dict.put(event, eventNumber);
		}
	}

	/**
	 * Keys are copied under the lock so that sending runs without holding it. Entries removed in
	 * the meantime are skipped. Only messages whose sent timestamp is 0 are sent, and stamping
	 * them first means each is sent once. When not connected, connect() is tried instead.
	 */
	protected void processQueue() {
		final long now = System.currentTimeMillis();
		if (mSessionId != null && mConnected) {
			final List<Object> keys;
			synchronized (mMessages) {
				keys = new ArrayList<Object>(mMessages.keySet());
			}
			for (final Object key : keys) {
				final DataServiceMessage msg;
				synchronized (mMessages) {
					msg = mMessages.get(key);
					if (msg == null) {
						continue;
					}
				}

				if (msg.getTimestampSent() == 0) {
					msg.setTimestampSent(now);
					msg.setConnectedTimestamp(mConnectedSeconds);

					event("MSG_SENT", MBaaS_Category_FOUNDATION, 1);

					if (mConnection != null) {
						mConnection.send(msg.getMessage(),
								DEFAULT_SEND_TIMEOUT,
								new SendCallbacks<Message>() {
									public void onSent(Message message) {
										long then = System.currentTimeMillis();
										event("MSG_ACK", MBaaS_Category_FOUNDATION, 1);
										msg.setTimestampAck(then);
									};

									public void onError(Message message, Throwable error) {

										try {
											// Any other error is wrapped and caught just below, so
											// the callback always receives an IBMDataException.
											if (!(error instanceof IBMDataException)) {
												throw new IBMDataException(error);
											}
											if (msg.getCallback() != null) {
												msg.getCallback().onError(msg, (IBMDataException) error);
											}
										} catch (IBMDataException err) {
											if (msg.getCallback() != null) {
												msg.getCallback().onError(msg, err);
											}
										}

									};

									// This msg is the parameter, not the queued message. It is
									// resent with the same timeout and callbacks.
									public void onTimeout(Message msg, long timeout) {
										mConnection.send(msg, timeout, this);
									}
								});
					}
				}
			}
		} else {
			this.connect();
		}
	}

	// All these methods must be called on the same handler
	protected void connect() {
		// A session that is no longer connected is torn down before a new one is made.
		if (mSessionId != null) {
			if (mConnected) {
				return;
			} else {
				lostConnection();
			}
		}

		if (!mConnected) {
			mConnected = true;
			mSessionId = "12345";
			connectionTimerStart();
			processQueue();
		}
	}

	/**
	 * Stops the seconds timer, fails unsent messages and schedules connect() after 10 * 1000 ms.
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one.
	 */
	private void lostConnection() {
		// Remember the lost connection
		if (mSessionId != null) {
			mLastSessionId = mSessionId;
			mSessionId = null;
			event("LOST_CONNECTION", MBaaS_Category_FOUNDATION, 1);
		}
		mConnected = false;

		connectionTimerStop();

		flushAllUnsentEntries("Lost connection to server"); // Flush high level models

		// Try to reconnect
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				IBMData.this.connect();

			}
		}, IBMData.TIME_DELAY_CONNECTION_RETRY * 1000);
	}

	private String mLastSessionId; // Record the previous session id

	private void connectionTimerStop() {
		if (mConnectedTimer != null) {
			mConnectedTimer.cancel();
			mConnectedTimer.purge();
			mConnectedTimer = null;
		}
	}

	/**
	 * Ticks at once and then every 1000 ms, adding one to mConnectedSeconds per tick. It cancels
	 * itself once the session is gone.
	 */
	private void connectionTimerStart() {
		if (mSessionId != null && mConnected) {
			connectionTimerStop();
			mConnectedTimer = new Timer();
			mConnectedTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mSessionId != null && mConnected) {
						mConnectedSeconds++;
					} else {
						connectionTimerStop();
					}

				}
			}, 0,
					1000);

		} else {
			connectionTimerStop();
		}
	}

	/**
	 * Empties the whole queue. Messages already sent are dropped with no callback. Unsent ones get
	 * error 1502 with the given reason.
	 */
	private void flushAllUnsentEntries(String reason) {
		// This call must be client on the same working thread

		final List<DataServiceMessage> messages;
		synchronized (mMessages) {
			messages = new ArrayList<DataServiceMessage>(mMessages.values());
			mMessages.clear();
		}

		for (DataServiceMessage msg : messages) {
			if (msg.getTimestampSent() == 0) {
				// We just want to flush the potentially unsent messages
				event("MSG_NO_CONNECTION", MBaaS_Category_FOUNDATION, 1);
				sendErrorType(IBMDataException.MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION, reason, msg, msg.getCallback());
			}
		}
	}

	private void receivedMessage(Message message) {

		// The environment is the key that matches a response to its pending entry in mMessages.
		Object environment = message.getEnvironmentFromHeaderStack();
		if (environment == null) {
			environment = message.getEnvironmentFromHeader();
		}
		JSONObject payload = message.getPayload();

		event("MSG_RECV", MBaaS_Category_FOUNDATION, 1);
		if (environment != null) {
			event("MSG_RESPONSES", MBaaS_Category_FOUNDATION, 1);
			int status = message.getStatus();
			// A status of 0 is treated as 200.
			if (status == 0) {
				status = IBMDataException.MBISTAT_OK;
			}
			// "helo" marks a handshake reply, which has no pending message to match.
			if (environment instanceof String && "helo".equals(environment)) {
				// Handshake reply, there is no pending message to match
			}

			else {

				final DataServiceMessage m;

				synchronized (mMessages) {
					m = mMessages.remove(environment);
				}
				if (m == null) {
					event("MSG_UNMATCHED_RESPONSES", MBaaS_Category_FOUNDATION, 1);
				}

				else {
					// A 409 conflict is delivered to onResult, the same as success.
					if (status == IBMDataException.MBISTAT_OK
							|| status == IBMDataException.MBISTAT_CONFLICT) {
						// Success
						if (m.getCallback() != null) {
							m.getCallback().onResult(m, payload);
						}
					}

					else { // ERROR
						// Other statuses reach onError in the remote domain, with the status as
						// the code and an empty message.
						IBMDataException error = new IBMDataException(IBMDataException.MBI_FOUNDATION_REMOTE,
								"", null, status);
						if (m.getCallback() != null) {
							m.getCallback().onError(m, error);
						}
					}
				}
			}
		}
	}

	private static void sendErrorType(int errorCode, String errorString, DataServiceMessage msg, JSONCallback cb) {
		IBMDataException error = new IBMDataException(IBMDataException.MBI_FOUNDATION, errorString, null,
				errorCode);
		if (cb != null) {
			cb.onError(msg, error);
		}
	}
}
