package com.ibm.mobile.services.data.internal;

import android.os.Build;

import com.ibm.mobile.services.data.IBMDataConnectionParams;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to handle connection parameters.
 *
 */
final class ConnectionParams implements IBMDataConnectionParams {
    /**
     * User id that will be used to connect to the service.
     */
    private String mUserId;

    /**
     * Application id that will be used to connect to the service.
     */
    private String mAppId;

    /**
     * Client id that will be used to connect to the service.
     */
    private String mClientId;
    /**
     * Host name to connect with.
     */
    private String mHost;
    /**
     * Port number to connect with.
     */
    private int mPort;
    /**
     * The LiveSync setting in use, ie true if on. Defaults to true.
     */
    private boolean mLiveSync;
    /**
     * Host URL to connect with.
     */
    private String mHostURL;

    String getUserId() {
        return mUserId;
    }

    String getAppId() {
        return mAppId;
    }

    String getClientId() {
        return this.mClientId;
    }

    void setClientId(String value) {
        this.mClientId = value;
    }

    String getHost() {
        return this.mHost;
    }

    void setHost(String value) {
        if (value != null && (value.equalsIgnoreCase("localhost") || value.equals("127.0.0.1"))) {
            // Assume the user is running on an Android emulator and run accordingly
            if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                this.mHost = "10.0.2.2";
            } else {
                this.mHost = value;
            }
        } else {
            this.mHost = value;
        }
    }

    int getPort() {
        return this.mPort;
    }

    void setPort(int value) {
        this.mPort = value;
    }

    String getHostURL() {
        return this.mHostURL;
    }

    boolean getLiveSync() {
        return this.mLiveSync;
    }

    /**
     * Every missing or empty input raises the same error. Fields are assigned only after all
     * checks pass, so a failed call keeps the previous values.
     */
    synchronized void fromDictionary(Map<String, Object> parameters) throws IBMDataFileException {
        if (parameters == null) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        String userId;
        String appId;
        String hostURL;

        userId = (String) parameters.get("userid");
        if (userId == null || userId.isEmpty()) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        // The app id and base URL come from the shared transport, not from the map.
        ICLHttpTransport httpTransport = CLClientManager.getHttpTransport();
        appId = httpTransport.getAppId();
        if (appId == null || appId.isEmpty()) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        hostURL = httpTransport.getBaseURL();
        if (hostURL == null || hostURL.isEmpty()) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        this.mLiveSync = true;
        // LiveSync stays on unless the map holds a livesync value.
        Boolean val = (Boolean) parameters.get("livesync");
        if (val != null) {
            this.mLiveSync = val;
        }

        this.mUserId = userId;
        this.mAppId = appId;
        this.mHostURL = hostURL;

        // Assume the user is running on an Android emulator and run accordingly
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            // Only one of the two loopback names is rewritten, with localhost checked first. Every
            // occurrence of that name is replaced.
            if (this.mHostURL.contains("localhost")) {
                this.mHostURL = this.mHostURL.replace("localhost", "10.0.2.2");
            } else if (this.mHostURL.contains("127.0.0.1")) {
                this.mHostURL = this.mHostURL.replace("127.0.0.1", "10.0.2.2");
            }
        }
    }

    @Override
    public synchronized Map<String, Object> toDictionary() {
        // Holds only userid and livesync. Passing this map back to fromDictionary rereads the app
        // id and URL from the transport.
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", getUserId());
        dict.put("livesync", getLiveSync());
        return dict;
    }
}
