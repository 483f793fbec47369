package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Thread that connects to the MQTT server, publishes update requests and delivers notifications
 */
final class CLMessageQueueThread extends Thread {

    private static final String TAG = CLMessageQueueThread.class.getSimpleName();

    private final ConnectionParams mParams;
    private final String mPersistenceDir;
    private MqttClient mClient;
    private final ICLMQCallback mCallback;
    private ArrayList<RequestData> mRequestQueue = new ArrayList<RequestData>();
    private volatile boolean mStopped;
    private final static int QOS = 1;
    private final HandlerDelegate mHandlerDelegate = new HandlerDelegate();
    private ExecutorService mExecutor;

    CLMessageQueueThread(ConnectionParams params, String persistenceDir, ICLMQCallback callback) {
        super("Client Mqtt Thread");
        mParams = params;
        mPersistenceDir = persistenceDir;
        mCallback = callback;
    }

    /**
     * Initializes the thread data and starts the thread execution
     */
    @Override
    public void start() {
        // Stops any earlier run first: the flag is set, the queue cleared and the old executor
        // shut down. Requests queued before start() are therefore dropped.
        stopExecution();
        // Must be reset after stopExecution(), which sets it, or run() would leave its request
        // loop at once.
        mStopped = false;
        // A fresh pool is needed because stopExecution() shut down the previous one, and a
        // shut-down executor rejects every submit.
        // One thread: notifications are handled one at a time, in the order they arrive.
        mExecutor = Executors.newSingleThreadExecutor();
        super.start();
    }

    /**
     * Thread execution method. Connects to the server, publishes update requests and delivers notifications.
     */
    @Override
    public void run() {
        try {
            try {
                StringBuffer brokerUrl = new StringBuffer();
                brokerUrl.append("tcp");
                brokerUrl.append("://");
                brokerUrl.append(mParams.getHost());
                brokerUrl.append(":");
                brokerUrl.append(mParams.getPort());
                mClient = new MqttClient(brokerUrl.toString(), mParams.getClientId(), new MqttDefaultFilePersistence(mPersistenceDir));
                mClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(final Throwable cause) {

                        try {
                            // connectionLost doesn't run on the thread started by CLMessageQueueThread
                            mExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // connection lost; stop processing requests and report the error
                                    try {
                                        // Nulling the client makes the loop and the final
                                        // disconnect skip it. The stop flag and the notify wake
                                        // the waiting thread so it can leave its loop.
                                        mClient = null;
                                        mStopped = true;
                                        synchronized (mRequestQueue) {
                                            // clear the queue and wake up our thread
                                            mRequestQueue.clear();
                                            mRequestQueue.notify();
                                        }
                                        // Thrown only to wrap the cause in an IBMDataFileException
                                        // for onConnectError.
                                        throw new IBMDataFileException("com.ibm.cloud.mqtt", cause);
                                    }
                                    catch (IBMDataFileException e1) {
                                        if (mCallback != null) {
                                            mCallback.onConnectError(e1);
                                        }
                                    }
                                }
                            });
                        }
                        catch (RejectedExecutionException e1) {
                            // CLMessageQueueThread is terminated too.
                        }
                    }

                    @Override
                    public void deliveryComplete (IMqttDeliveryToken token) {
                        Log.d(TAG, "Delivery Complete token: " + token);

                    }

                    @Override
                    public void messageArrived(final String topicName, final MqttMessage message) throws Exception {

                        try {
                            // messageArrived does not run on the thread started by CLMessageQueueThread
                            mExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                   try {
                                        try {
                                            if (mHandlerDelegate != null) {
                                                //handle incoming message notifications
                                                final CLMessage msg;
                                                // KeyValues is checked before files. indexOf > 0
                                                // requires the segment after the first character.
                                                // For example, "u/a/x/KeyValues/notifyClientChange"
                                                // finds "/KeyValues/" at index 5.
                                                String topicType = "/KeyValues/";

                                                if (topicName.indexOf(topicType) > 0)
                                                    msg = new CLMessageKeyValue(topicName, message.getPayload());
                                                else if (topicName.indexOf("/files/") > 0)
                                                    msg = new CLMessageFile(topicName, message.getPayload());
                                                else
                                                    msg = new CLMessage(topicName, message.getPayload());
                                                mHandlerDelegate.onMessageArrived(msg);
                                            }
                                        }
                                        catch (Throwable e) {
                                            throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
                                        }
                                    }
                                        catch (final IBMDataFileException e) {
                                        // Notification errors go to the ServerConnectionManager
                                        // delegate on the UI thread, not to mCallback.
                                        CLClientManager.runOnUiThread(new Runnable() {
                                           @Override
                                            public void run() {
                                                ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
                                               if (connManager.getDelegate() != null) {
                                                    connManager.getDelegate().onError(e);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            // CLMessageQueueThread is terminated too.
                        }
                    }
                });
                MqttConnectOptions conOpt = new MqttConnectOptions();
                // With a persistent session the broker keeps this client ID's subscriptions and
                // queued QoS 1 messages across reconnects.
                conOpt.setCleanSession(false);
                mClient.connect(conOpt);
                // subscribe() only queues the request. The broker subscription happens in the loop
                // below, after connect. "+" matches exactly one topic level, as in
                // "<userId>/<appId>/+/files/notifyClientChange".
                subscribe(mParams.getUserId() + "/" + mParams.getAppId() + "/+/files/notifyClientChange");
                subscribe(mParams.getUserId() + "/" + mParams.getAppId() + "/+/files/notifyClientDelete");
                subscribe(mParams.getUserId() + "/" + mParams.getAppId() + "/+/KeyValues/notifyClientChange");
                subscribe(mParams.getUserId() + "/" + mParams.getAppId() + "/+/KeyValues/notifyClientDelete");

            }
            catch (Throwable e) {
                // Any failure in setup, including Errors, is reported through onConnectError.
                throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
            }
        }
        catch (final IBMDataFileException e) {
            try {
                // notify an error during registration
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onConnectError(e);
                        }
                    }
                });
            }  catch (RejectedExecutionException ex) {
                // CLMessageQueueThread is terminated too.
            }
            // The thread ends here without entering the loop or disconnecting.
            return;
        }

        // Runs until stopped or until the connection is lost.
        for( ; ; ) {
            if (isStopped()) break;
            RequestData requestData = waitForRequest();
            // A null request means the thread was stopped, so the next pass breaks.
            if (requestData == null) continue;
            if (mClient == null) break;

            try {
                try {
                    if (requestData.isPublish()) {
                        MqttTopic topic = mClient.getTopic(requestData.getTopic());
                        // The payload is sent as Java "UTF-16": a big-endian byte-order mark, then
                        // two bytes per char. For example, "A" becomes the 4 bytes FE FF 00 41.
                        MqttMessage message = new MqttMessage(requestData.getPayload());
                        message.setQos(QOS);
                        topic.publish(message);
                    }
                    else if (requestData.isSubscribe()) {
                        mClient.subscribe(requestData.getTopic(), QOS);
                    }
                }
                catch (Throwable e) {
                    throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
                }
            }  catch (final IBMDataFileException e) {
                    try {
                        // notify an error during the publish or subscribe
                        mExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) {
                                    mCallback.onConnectError(e);
                                }
                            }
                        });
                    } catch (RejectedExecutionException ex) {
                        // CLMessageQueueThread is terminated too.
                    }
                    // The first failed publish or subscribe ends the loop: the client is
                    // disconnected below, and any requests still queued are not processed.
                    break;
                }

            }
        try {
            try {
                if (mClient != null) {
                    mClient.disconnect();
                }
            }
            catch (Throwable e) {
                throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
            }
            finally {
                // Cleared even when disconnect fails, so the client is never reused.
                mClient = null;
            }
        }  catch (final IBMDataFileException e) {
                try {
                    // notify an error during disconnect
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) {
                                mCallback.onDisconnectError(e);
                            }
                        }
                    });
                } catch (RejectedExecutionException ex) {
                        // CLMessageQueueThread is terminated too.
                }
        }
        }

    /**
     * Stops the thread execution and waits for the thread to terminate
     */
    void stopExecution () {
        // Order matters. The flag and notify wake waitForRequest(), join() waits for run() to end,
        // and only then is the executor shut down. Error reports that run() submitted are accepted
        // and awaited.
        if (isAlive()) {
            Log.d(TAG, "Stopping Thread "+ getName());
        }

        //wakeup the waitForRequest thread
        mStopped = true;
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
            mRequestQueue.notify();
        }
        try {
            // stopExecution shouldn't run on the thread started by CLMessageQueueThread
            if(isAlive()) {
                join();
            }
        }
        catch (InterruptedException e) {
            // ignore
        }
        try {
            //close the ExecutorService
            if (mExecutor != null && ! mExecutor.isShutdown()) {
                mExecutor.shutdown();
                // Long.MAX_VALUE nanoseconds is about 292 years, so this waits until all submitted
                // tasks finish.
                mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }
        }
        catch (InterruptedException e) {
            // ignore it
        }
    }

    /**
     * send publish request to the server.
     */
    void publish(String topicName, String message) {
        // wake up the publish thread, which connects to the server and performs the publish
        synchronized (mRequestQueue) {
            // A single waiter, the request thread, so notify() is enough.
            mRequestQueue.add( new RequestData(topicName, message));
            mRequestQueue.notify();
        }
    }

    /**
     * send subscribe request to the server.
     */
    void subscribe(String topicName) {
        // wake up the publish thread, which connects to the server and performs the subscribe
        synchronized (mRequestQueue) {
            mRequestQueue.add(new RequestData(topicName));
            mRequestQueue.notify();
        }
    }

    /**
     * @return true if the stopExecution() method has been called
     */
    private boolean isStopped() {
        return mStopped;
    }

    /**
     * Blocks the calling thread and waits for a request.
     *
     * @return a request; null if the thread is supposed to be stopped.
     */
    private RequestData waitForRequest() {

        RequestData request = null;

        synchronized (mRequestQueue) {
            // The stop flag is rechecked after every wake-up, interrupt or spurious return, so a
            // stop is never missed.
            while ( ! isStopped() ) {
                if (mRequestQueue.isEmpty()) {
                    try {
                        mRequestQueue.wait();
                    }
                    catch (InterruptedException e) {
                        // check the stop flag again
                    }
                    continue;
                }
                // FIFO: requests are performed in the order publish()/subscribe() queued them.
                request = mRequestQueue.get(0); //take first
                mRequestQueue.remove(0);
                break;
            }
        }
        return request;
    }

    /**
     * Holds data and parameters of a server request
     */
    private static final class RequestData {

        private final RequestType mType;
        private final String mTopic;
        private final String mPayload;

        /**
         * Constructs a SUBSCRIBE request
         */
        RequestData(String topic) {
            mType = RequestType.SUBSCRIBE;
            mTopic = topic;
            mPayload = null;
        }

        /**
         * Constructs a PUBLISH request
         */
        RequestData(String topic, String payload) {
            mType = RequestType.PUBLISH;
            mTopic = topic;
            mPayload = payload;
        }

        String getTopic() {
            return mTopic;
        }

        /**
         * Meant only for PUBLISH requests; for SUBSCRIBE mPayload is null.
         */
        byte[] getPayload() throws UnsupportedEncodingException {
            return mPayload.getBytes("UTF-16");
        }

        boolean isPublish () {
            return RequestType.PUBLISH == mType;
        }

        boolean isSubscribe() {
            return RequestType.SUBSCRIBE == mType;
        }

        private enum RequestType {
            PUBLISH,
            SUBSCRIBE
        }
    }

    /**
     * Callback interface for CLMessageQueueThread
     */
    public interface ICLMQCallback {
        public void onConnectError (IBMDataFileException e);

        public void onDisconnectError (IBMDataFileException e);

    }
}
