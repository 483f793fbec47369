package com.ibm.mobile.services.core.service;

import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A class that represents a MobileFirst Service
 */
public abstract class IBMBaaSService {
	private static final String SERVICE_PROPERTY_VERSION = "version";
	/**
	 * Uses the runtime class name, so each subclass logs under its own name unless it declares its
	 * own TAG.
	 */
	protected String TAG = getClass().getName();

	/**
	 * Represents a JSON object that contains the configuration parameters for a service.
	 */
	protected JSONObject params;

	private String version;

	/**
	 * Creates a MobileFirst service instance.
	 */
	public IBMBaaSService() {
		// An empty object when no configuration exists for this class's canonical name.
		this.params = IBMBaaSConfig.getInstance().getPluginConfigurationSettings(this.getClass().getCanonicalName());

		// get version from properties file
		Properties prop = new Properties();
		// Resolved relative to the subclass's package. If the file is absent, version stays null.
		InputStream in = getClass().getResourceAsStream("service.properties");
		if (in != null) {
			try {
				prop.load(in); 
				version = prop.getProperty(SERVICE_PROPERTY_VERSION);
				// A missing or empty version fails construction. The finally block still closes
				// the stream.
				if (version == null || version.equals("")) {
					throw new RuntimeException("No version set for service with class " + this.getClass().getCanonicalName());
				}
			} catch (IOException e) {
				Log.e(TAG, "Unable to parse service.properties file for " + this.getClass().getCanonicalName());
				// A read failure does not fail construction; the version becomes "UNKNOWN".
				version = "UNKNOWN";
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Unable to close service.properties file for " + this.getClass().getCanonicalName());
				}
			}
		}
	}

	/**
	 * Returns a service version string.
	 * 
	 * @return A service version string.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns a service tag string.
	 * 
	 * @return A service tag string.
	 */
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * Logs a message indicating that the service initialized successfully.
	 */
	protected void logInitSuccess() {
		Log.i(TAG, this.getClass().getSimpleName() + " initialization successful");
	}

}
