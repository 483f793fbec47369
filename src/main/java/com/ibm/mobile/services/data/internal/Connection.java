package com.ibm.mobile.services.data.internal;

import android.net.Uri;
import android.util.Log;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.internal.utils.Messages;
import com.ibm.mobile.services.data.internal.utils.Pacer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connection
 */
public abstract class Connection<T> {
	/**
	 * Root URI for all requests.
	 */
	private final String mBase;

	/**
	 * Application ID
	 */
	private final String mAppid;

	/**
	 * Application Key
	 */
	private final String mAppkey;

	/**
	 * Token object used to track authentication with service.
	 */
	private String mXtoken;
	/**
	 * Token held before the last 200 response replaced it. It is sent with the next HELO request
	 * and is written under mTokenSync.
	 */
	private String oldtoken = null;
	private Object mTokenSync = new Object();

	/** Time at which the current connection began. */
	private long mConnectedSince = -1;

	/** Tells us if we are connected or not. */
	private volatile boolean mIsConnected = false;

	/** Track amount of time we've been connected. */
	private long mTotalConnected = 0;

	/** And sync for tracking time connected */
	private Object mConnectionStatisticsSync = new Object();

	/**
	 * Data queue object
	 */
	private BlockingQueue<Packet<T>> mSendQueue = new LinkedBlockingQueue<Packet<T>>();

	/** Receiver thread. */
	private Connection<T>.Receiver mReceiver;

	/** Sender thread. */
	private Connection<T>.Sender mSender;

	/**
	 * Adapter object
	 */
	private final Adapter<T> mAdapter;

	/**
	 * If we set the connection to connected, use this function to mark that fact for statistics later.
	 */
	private void announceConnected() {
		// The start time is recorded only on the false-to-true change, so repeated calls while
		// connected do not restart the current span.
		synchronized (mConnectionStatisticsSync) {
			if (mIsConnected == false) {
				mIsConnected = true;
				mConnectedSince = System.currentTimeMillis();
			}
		}
	}

	/**
	 * If we set the connection to disconnected use this function to mark that fact for statistics later.
	 */
	private void announceDisconnected() {
		synchronized (mConnectionStatisticsSync) {
			if (mIsConnected == true) {
				// Closes the open span. For example, connected at 1000 ms and disconnected at 4500
				// ms adds 3500 ms to the total.
				mTotalConnected += (System.currentTimeMillis() - mConnectedSince);
				mIsConnected = false;
			}
		}
	}

	/**
	 * Time connected.
	 * 
	 * @return The duration the connection has been Open.
	 */
	public long connectedTime() {
		synchronized (mConnectionStatisticsSync) {
			long sinceConnected = 0;
			// Adds closed spans to the open one. For example, a total of 3500 ms plus a span open
			// for 2000 ms returns 5500 ms.
			if (mIsConnected != false) {
				sinceConnected = (System.currentTimeMillis() - mConnectedSince);
			}
			return mTotalConnected + sinceConnected;
		}
	}

	/** Request timeout. */
	private final static int TIMEOUT = 60 * 1000;
	/**
	 * The HELO request waits 5000 ms, much shorter than the 60000 ms used for httpio requests.
	 */
	private final static int HELO_TIMEOUT = 5000;

	/** URIs of the two services we consume. */
	private final static String HTTPIO_URI = "httpio";
	private final static String HELO_URI = "helo";

	/**
	 * Initializes a connection.
	 */
	public Connection(final String base, final String appid, final String appkey, final Adapter<T> adapter) {
		mBase = base;
		mAppid = appid;
		mAppkey = appkey;
		mAdapter = adapter;
	}

	/**
	 * Returns the current token, fetching one with a HELO request if none is held yet.
	 * 
	 * @return The MbaaS token.
	 */
	private String getToken() throws IOException {
		HttpURLConnection c = null;
		final String TAG = "getToken(" + Thread.currentThread().getId() + ")";

		// An attempt to lock out token requests while one is already being
		// fetched.
		synchronized (mTokenSync) {
			// A new token is fetched only when none is held. The token itself is stored by
			// termRequest from the x-mbaastoken header, on this thread, under this same reentrant
			// lock.
			if (mXtoken == null) {
				final Map<String, String> headers = new HashMap<String, String>();
				headers.put("x-appid", mAppid);
				headers.put("x-appkey", mAppkey);

				Log.v(TAG, "Creating HELO Request.");
				// Presents the previous token, if any, together with the app id and key.
				ConnectionInvocationHandler invocationHandler = initRequest("GET", HELO_URI, null, oldtoken, HELO_TIMEOUT, headers);
				if (invocationHandler.isFailure()) {
					Log.e(TAG, Messages.errorHeloFailed, invocationHandler.getException());
				}
				c = (HttpURLConnection) invocationHandler.getConnection();
				Log.v(TAG, "HttpFailure check.");
				try {
					HttpFailure.check(c);
					Log.v(TAG, "HttpFailure check passed");
				} catch (IOException ex) {
					int responseCode = c.getResponseCode();
					final String errorMessage = String.format(Messages.errorHeloFailed, responseCode);
					Log.e(TAG, errorMessage, ex);
					throw ex;
				} finally {
					// Runs even when the check fails, because termRequest is what reads the new
					// token and closes the connection.
					termRequest(c);
				}
			}
			// This can be null when the HELO response carried no x-mbaastoken header.
			return mXtoken;
		}
	}

	/**
	 * Construct initial request.
	 * 
	 * @param method
	 *            GET, POST, etc
	 * @param path
	 *            The path portion of the uri (not including the host and port) to send the request to.
	 * @param body
	 *            A string used as the body or payload of the request.
	 * @param token
	 *            An authentication token.
	 */
	private ConnectionInvocationHandler initRequest(final String method, final String path, final String body, final String token,
			final int timeout, final Map<String, String> headers) throws IOException {
		final String TAG = "initRequest(" + Thread.currentThread().getId() + ")";

		// Counted down once, by onResponse or onFailure, so the asynchronous request behaves as a
		// blocking call.
		final CountDownLatch latch = new CountDownLatch(1);

		ConnectionInvocationHandler invocationHandler = new ConnectionInvocationHandler(latch);

		final Uri.Builder builder = Uri.parse(mBase).buildUpon();
		// The path is added as one encoded segment after the path of mBase.
		builder.appendPath(path);

		IBMHttpRequestBuilder invocationBuilder = new IBMHttpRequestBuilder(IBMData.getService());
		invocationBuilder.setUrl(new URL(builder.build().toString()));
		invocationBuilder.setHeader("Content-Type", "application/json; charset=UTF-8");

		if (headers != null) {
			Set<String> keys = headers.keySet();
			for (String key : keys) {
				invocationBuilder.addHeader(key, headers.get(key));
			}
		}
		// The token header is added only when a token is given, so a first HELO carries only the
		// headers passed in.
		if (token != null) {
			invocationBuilder.addHeader("X-MBAASTOKEN", token);
		}
		if (body != null) {
			invocationBuilder.setContentStream(new ByteArrayInputStream(body.getBytes()));
		}

		invocationBuilder.setMethod(method);
		invocationBuilder.setTimeout(timeout);
		invocationBuilder.setDelegate(invocationHandler);
		IBMHttpRequest invocation = invocationBuilder.build();

		invocation.invoke();

		// Wait for the delegate to report a response or a failure.
		try {
			// An interrupt ends the wait early, and the handler is then read in whatever state it
			// has reached.
			latch.await();
		} catch (InterruptedException e) {
			Log.d(TAG, "Thread interrupted exception.", e);
		}

		// A failure reported through onFailure is rethrown to the caller.
		if (invocationHandler.isFailure()) throw (IOException) invocationHandler.getException();

		return invocationHandler;
	}

	/**
	 * Finalize hypertext request.
	 * 
	 * @param c
	 *            Connection.
	 */
	private void termRequest(final HttpURLConnection c) {
		if (c == null) {
			Log.d("termRequest", "Connection was null. Returning.");
			return;
		}
		try {
			// Only a 200 replaces the token. A 200 without the header sets mXtoken to null, so the
			// next getToken sends a fresh HELO. The old token is kept first so that HELO can
			// present it.
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String newToken = null;
				synchronized (mTokenSync) {
					oldtoken = mXtoken;
				}
				Map<String, List<String>> headerFields = c.getHeaderFields();
				Set<Map.Entry<String, List<String>>> entries = headerFields.entrySet();
				for (Map.Entry<String, List<String>> entry : entries) {
					String key = entry.getKey();
					if (key != null) {
						if (key.equalsIgnoreCase("x-mbaastoken")) {
							List<String> values = entry.getValue();
							if (!values.isEmpty()) {
								newToken = values.get(0);
							}
							break;
						}
					}
				}

				synchronized (mTokenSync) {
					mXtoken = newToken;
				}
			}

			// Any readable response code counts as connected. Only an IOException while reading it
			// marks the connection as down.
			announceConnected();
		} catch (IOException e) {
			announceDisconnected();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Starts Sender/Receiver threads.
	 */
	public synchronized void start() {
		// Stopping first means a restart never leaves two sender/receiver pairs running.
		stop();

		mReceiver = new Receiver();
		mReceiver.start();
		mSender = new Sender();
		mSender.start();
	}

	/**
	 * Stops Sender/Receiver threads.
	 */
	public synchronized void stop() {
		// The sender is stopped before the receiver, and each join waits for its thread to exit.
		if (mSender != null) {
			mSender.end();
			try {
				mSender.join();
			} catch (InterruptedException e) {
			}
			mSender = null;
		}
		if (mReceiver != null) {
			mReceiver.end();
			try {
				mReceiver.join();
			} catch (InterruptedException e) {
			}
			mReceiver = null;
		}
	}

	/**
	 * Queue up a message to be sent across the connection.
	 * 
	 * @param msg
	 *            Message to send.
	 * @param timeout
	 *            How long to wait (in milliseconds) before throwing an exception.
	 * @param cb
	 *            Callbacks to use for various events in the process of sending the message.
	 */
	public void send(final T msg, final long timeout, final SendCallbacks<T> cb) {
		// Each packet carries its own timeout and callbacks. The queue is created without a
		// capacity bound.
		boolean ok = mSendQueue.add(new Packet<T>(this, timeout, msg, cb));
		if (!ok) cb.onError(msg, new Exception(Messages.errorFullSenderQueue));
	}

	/**
	 * Read loop thread. Runs until {@code end()} is called or pacing is interrupted.
	 */
	private final class Receiver extends Thread {
		private final String TAG = "Connection:Receiver(" + getId() + ")";

		/** Tells us if the while(running) loop should exit. */
		private volatile boolean mRunning = true;

		/** Lets us bail on an active get in the event of a exit request. */
		private HttpURLConnection mHttpConn;

		/** Sync used on mHttpConn. */
		private Object mHttpConnSync = new Object();

		private final Pacer mPacer = new Pacer();

		/**
		 * Stops the receive loop and aborts any active request.
		 */
		void end() {
			// mRunning is cleared first so the loop and the pacing check see the stop.
			// Disconnecting aborts a blocked request, and stopping the pacer cuts a pause short.
			mRunning = false;
			synchronized (mHttpConnSync) {
				if (mHttpConn != null) {
					mHttpConn.disconnect();
					mHttpConn = null;
				}
			}
			mPacer.stop();
		}

		@Override
		public void run() {
			while (mRunning) {
				try {
					// Each round polls httpio with the current token, using the 60 s timeout.
					ConnectionInvocationHandler invocationHandler = initRequest("GET", HTTPIO_URI, null, getToken(), TIMEOUT, null);
					// A response that arrives after end() is ignored.
					if (mRunning) {
						if (invocationHandler != null) {
							HttpURLConnection c = (HttpURLConnection) invocationHandler.getConnection();
							synchronized (mHttpConnSync) {
								mHttpConn = c;
							}

							try {
								// 204 means there is nothing new. Any other body is checked,
								// parsed by the adapter and passed to handle().
								if (c.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
									Log.i(TAG, Messages.infoNoNewContent);
								} else { // Data to process.
									byte[] response = invocationHandler.getResponseData();
									if (response != null) {
										InputStream in = new ByteArrayInputStream(response);
										HttpFailure.check(c);
										handle(mAdapter.incoming(in));
									} else {
										Log.w(TAG, Messages.warningUnexpectedNoContent);
									}
								}
							} catch (Exception ex) {
								throw ex;
							} finally {
								if (c != null) {
									// Always runs so the token and connection statistics are
									// updated. mHttpConn is cleared so end() does not disconnect a
									// finished request.
									termRequest(c);
								}
								synchronized (mHttpConnSync) {
									mHttpConn = null;
								}
							}
						} else {
							Log.d(TAG, "invocationHandler is null");
						}
					}
				} catch (Exception ex) {
					// A socket timeout is expected on a long poll and only marks the connection as
					// down. Either way the loop pauses up to TIMEOUT before retrying.
					if (ex instanceof SocketTimeoutException) {
						Log.i(TAG, Messages.infoExpectedTimeout);
						announceDisconnected(); // Announce we are not currently
												// connected.
					} else {
						Log.e(TAG, ex.getMessage(), ex);
					}

					try {
						// Check mRunning before pacing to save time on shutdown.
						if (mRunning) {
							// Pause for one timeout interval. This will be cut
							// short if end() is called.
							mPacer.pace(TIMEOUT);
						}
					} catch (InterruptedException ie) {
						Log.w(TAG, ie.getMessage(), ie);
						// An interrupt during the pause ends the receiver thread.
						return;
					}
				}
			}
		}
	}

	/**
	 * Write loop thread. Runs until {@code end()} is called or the thread is interrupted.
	 */
	private final class Sender extends Thread {
		private final String TAG = "Connection:Sender(" + getId() + ")";

		/** Tell us if we should exit our loop. */
		private volatile boolean mRunning = true;

		/** The connection that we can terminate on exit. */
		private HttpURLConnection mHttpConn;

		/** Synchronization object for mHttpConn. */
		private Object mHttpConnSync = new Object();

		/**
		 * Stops the send loop and aborts any active request.
		 */
		void end() {
			mRunning = false;
			// A packet with a null message wakes the blocked take(). If it cannot be queued, the
			// thread is interrupted instead.
			if (!mSendQueue.add(new Packet<T>(Connection.this, 0L, null, null))) {
				interrupt();
			}

			synchronized (mHttpConnSync) {
				if (mHttpConn != null) {
					mHttpConn.disconnect();
					mHttpConn = null;
				}
			}
		}

		@Override
		public void run() {
			try {
				while (mRunning) {
					// Block Until I find something to eat
					final Packet<T> packet = mSendQueue.take();

					// If we called end, return without doing anything more.
					if (!mRunning) return;

					// Always check to be sure the message (payload) is not null
					// (may happen when we are terminating).
					final T msg = packet.getMessage();
					// A null message marks the wake-up packet queued by end() and is skipped.
					if (msg != null) {
						// See if we failed to send this message in time.
						long t = connectedTime();
						if (t > packet.getDeadline()) {
							// A timed-out packet is reported and dropped, never resent.
							if (packet.getCallback() != null) packet.getCallback().onTimeout(msg, packet.getTimeout());
							// Will link us back to the while(running) so we can
							// take the next packet to eat.
							continue;
						}

						// Try to send the message
						try {
							// Every queued message must be a Message, whose JSON becomes the POST
							// body.
							final String body = (((Message) msg).toJSON()).toString();

							final ConnectionInvocationHandler invocationHandler = initRequest("POST", HTTPIO_URI, body, getToken(),
									TIMEOUT, null);

							final byte[] responseData = invocationHandler.getResponseData();
							Log.v(TAG, "Response: " + (responseData == null ? null : new String(responseData)));

							final HttpURLConnection c = (HttpURLConnection) invocationHandler.getConnection();

							// Save the next connection to allow for clean
							// termination.
							synchronized (mHttpConnSync) {
								mHttpConn = c;
							}

							try {
								// After end(), the status check and onSent are skipped.
								if (mRunning) { // Don't bother with this stuff
												// if we weren't asked to shut
												// down
									HttpFailure.check(c);
									packet.getCallback().onSent(msg);
								}
							} catch (Exception ex) {
								Log.w(TAG, ex.getMessage(), ex);
								// Pass exception to catch code.
								throw ex;
							} finally {
								// Runs whether or not sending succeeded, refreshing the token and
								// releasing the connection.
								termRequest(c);
								synchronized (mHttpConnSync) {
									mHttpConn = null;
								}
							}
						} catch (Throwable error) {
							// Any error is reported to the packet's callback, and the packet is
							// not requeued.
							if (error instanceof SocketTimeoutException) {
								Log.w(TAG, Messages.warningUnexpectedTimeout);
							}
							Log.w(TAG, "", error);
							if (packet.getCallback() != null) { // If we have
																// provided a
																// callback
								packet.getCallback().onError(msg, error);
							}
						}
					}
				}
			} catch (InterruptedException ie) {
				// Reached when end() had to interrupt the thread, and it ends the send loop.
				Log.w(TAG, ie.getMessage(), ie);
			}
		}
	}

	/**
	 * Derived classes should implement an on{Appropriate}Message type of routing.
	 * Called with each message received from the service.
	 */
	protected abstract void handle(T message);

	/**
	 * Delegate for one request. It records the outcome and releases the latch that initRequest
	 * waits on.
	 */
	private static class ConnectionInvocationHandler implements IBMHttpRequestDelegate {

		private CountDownLatch latch;
		private boolean isFailure;
		private Exception exception;
		private URLConnection connection;
		private byte[] responseData;

		public ConnectionInvocationHandler(CountDownLatch latch) {
			this.latch = latch;
			this.isFailure = false;
		}

		public URLConnection getConnection() {
			return this.connection;
		}

		public byte[] getResponseData() {
			return this.responseData;
		}

		public boolean isFailure() {
			return this.isFailure;
		}

		private Exception getException() {
			return this.exception;
		}

		@Override
		public void onResponse(IBMHttpRequest secureInvocation, URLConnection connection, InputStream response) {
			final String TAG = "Handler.onResponse(Thread:" + Thread.currentThread().getId() + ")";
			if (connection != null && response != null) {
				this.connection = connection;
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int numRead;
				int returnCode = -1;
				try {
					// The code is read before the body so that a read error on a 204 response,
					// which has no body, is not logged.
					returnCode = ((HttpURLConnection) connection).getResponseCode();
					while ((numRead = response.read(buf)) != -1) {
						bytesOut.write(buf, 0, numRead);
					}
					responseData = bytesOut.toByteArray();
				} catch (IOException e) {
					if (returnCode != HttpURLConnection.HTTP_NO_CONTENT) {
						Log.w(TAG, e.getMessage(), e);
					}
				} finally {
					// Counted down in finally so the waiting thread is released even when reading
					// fails. responseData then stays null.
					latch.countDown();
					try {
						response.close();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			} else {
				Log.e(TAG, Messages.errorRequestOnResponseHandler);
				latch.countDown();
			}
		}

		@Override
		public void onSecurityHandling(IBMHttpRequest secureInvocation) {
			Log.v("Handler.onSecurityHandling", "Hit onSecurityHandling.");
		}

		@Override
		public void onFailure(IBMHttpRequest procedureInvocation, Exception reason) {
			// The flag and exception are set before countDown, so the thread returning from await
			// sees them.
			isFailure = true;
			this.exception = reason;
			Log.v("Handler.onFailure", "Hit onFailure.", reason);
			latch.countDown();
		}
	}
}
