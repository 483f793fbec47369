/*
 * Holds the SDK's single shared configuration, built once through initializeConfiguration and read
 * through getInstance, which throws until then. The constructor seeds defaults from its arguments
 * and the app package, overlays any top-level keys from an optional dev_config.json asset, and
 * rejects a missing application id. It then records device model, platform level, app version name
 * and a library version read from a service.properties resource. Plugin parameters from the same
 * file are kept per class name, and a security provider and token are set and cleared separately
 * by callers.
 */
package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.core.internal.plugins.IBMPluginManager;
import com.ibm.mobile.services.core.internal.plugins.security.DeviceIdProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBMBaaSConfig {
	private static final String DEFAULT_BAAS_URL = "https://mobile.ng.bluemix.net";

	private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "dev_config.json";

	/**
	 * Placeholder value that the check after loading treats the same as a missing application id.
	 */
	private static final String PROPERTY_VALUE_DEFAULT_APP_ID = "<INSERT_APPLICATION_ID_HERE>";

	private static final String CLIENT_PLATFORM_TYPE = "ANDROID";
	private static final String PROPERTY_NAME_APP_ID = "applicationId";
	private static final String PROPERTY_NAME_BAAS_URL = "baasUrl";
	private static final String PROPERTY_NAME_CLIENT_ID = "clientId";

	private static final String PROPERTY_NAME_PLUGINS = "plugins";
	private static final String SERVICE_PROPERTY_VERSION = "version";

	private static final String TAG = IBMBaaSConfig.class.getName();
	/**
	 * Assigned only by initializeConfiguration and read by getInstance; both are synchronized on
	 * the class.
	 */
	private static IBMBaaSConfig instance;
	private Context context;
	/**
	 * Plugin class name to its "parameters" object, filled only from the "plugins" array of
	 * dev_config.json.
	 */
	private Map<String, JSONObject> pluginConfigurationMap;
	/**
	 * Defaults put here by the constructor are replaced by any top-level key of the config file
	 * with the same name.
	 */
	private Map<String, Object> configurationSettingsMap;

	private String deviceModel = null;
	private String devicePlatformVersion = null;
	private String applicationVersion = null;
	private String version = null;
	private String securityToken;
	private String securityProvider;

	private IBMBaaSConfig(Context context, String applicationId) {
		this.context = context;
		pluginConfigurationMap = new HashMap<String, JSONObject>();
		configurationSettingsMap = new HashMap<String, Object>();

		// Set the default values first, these can be overridden from the
		// configuration file.
		configurationSettingsMap.put(PROPERTY_NAME_APP_ID, applicationId);
		configurationSettingsMap.put(PROPERTY_NAME_BAAS_URL, DEFAULT_BAAS_URL);
		configurationSettingsMap.put(PROPERTY_NAME_CLIENT_ID,
				context.getPackageName());

		// Failing to open the asset leaves is null, so the file is optional.
		InputStream is;
		try {
			is = context.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);
		} catch (IOException e) {
			is = null;
		}
		if (is != null) {
			// The configuration file was found, we can use its values.
			try {
				JSONObject configJSON = IBMBaaSUtils.parseJsonStream(is);
				Log.w(TAG,
						"#### LOADING INTERNAL IBM DEVELOPMENT CONFIGURATION FROM: "
								+ DEFAULT_CONFIGURATION_JSON_FILE_PATH
								+ " file ####");
				// Every top-level key is copied, so a file containing "baasUrl" replaces the
				// default URL and "applicationId" replaces the constructor argument.
				parseConfiguration(configJSON);
				// This next code is to print a diagnostics message for the case
				// where the dev_config.json was used to supply values that
				// override those provided in code by the developer.
				if (!getBaaSURL().equals(DEFAULT_BAAS_URL)) {
					Log.w(TAG,
							"#### DEVELOPMENT_OVERRIDE: "
									+ DEFAULT_CONFIGURATION_JSON_FILE_PATH
									+ " provided override value of "
									+ PROPERTY_NAME_BAAS_URL + "="
									+ getBaaSURL() + " ####");
				}
				if (!getApplicationId().equals(applicationId)) {
					Log.w(TAG,
							"#### DEVELOPMENT_OVERRIDE: "
									+ DEFAULT_CONFIGURATION_JSON_FILE_PATH
									+ " provided override value of "
									+ PROPERTY_NAME_APP_ID + "="
									+ getApplicationId() + " ####");
				}
			} catch (JSONException e) {
				// Malformed JSON is fatal, while a read failure (IOException) is ignored and the
				// defaults stand.
				throw new RuntimeException(
						"Failed to parse dev_config.json file.", e);
			} catch (IOException e) {
				// An unreadable configuration file is ignored.
			} finally {
				IBMBaaSUtils.closeQuietly(is);
			}
		} // No else here as application developers are not required to include
			// this file in the production use of the library.

		// Check that either the parameter passed in or the config file provided
		// an appId.
		String setAppId = getApplicationId();
		// Runs after the file overlay, so a file-supplied id can stand in for a blank argument. A
		// throw here ends the constructor, so initializeConfiguration stores no instance and a
		// later call can try again.
		if (setAppId == null || setAppId.trim().length() == 0
				|| setAppId.equals(PROPERTY_VALUE_DEFAULT_APP_ID)) {
			String error = "Initialization failed because no applicationId was specified";
			Log.e(TAG, error);
			throw new RuntimeException(error);
		}

		// For example, manufacturer "Acme" and model "X1" give "Acme-X1".
		deviceModel = Build.MANUFACTURER + "-" + Build.MODEL;
		// Stored as a decimal string, e.g. API level 19 becomes "19".
		devicePlatformVersion = "" + Build.VERSION.SDK_INT;

		PackageManager packageManager = context.getPackageManager();
		try {
			applicationVersion = packageManager.getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
			// Used when the package manager does not find this app's own package.
			applicationVersion = "0.0";
		}

		Properties properties = new Properties();

		// A name without a leading slash resolves relative to this class's package.
		InputStream in = getClass().getResourceAsStream(
				"service.properties");

		// If the resource is absent, version stays null without an error.
		if (in != null) {
			try {
				properties.load(in);
			} catch (IOException e1) {
				Log.e(TAG, "Unable to parse service.properties file for "
						+ getClass().getCanonicalName());
				version = "UNKNOWN";
				// Reading is the last step, so returning early skips only the version check; the
				// finally block still closes the stream.
				return;
			} finally {
				try {
					in.close();
				} catch (IOException e1) {
					Log.e(TAG, "Unable to close service.properties file for "
							+ getClass().getCanonicalName());
				}
			}

			version = properties.getProperty(SERVICE_PROPERTY_VERSION);
			// A properties file that is present but has no version, or an empty one, is fatal.
			if (version == null || version.equals("")) {
				throw new RuntimeException("No version set for IBMBaaS");
			}
		}

	}

	public static synchronized IBMBaaSConfig getInstance() {
		if (instance == null) {
			throw new RuntimeException(
					"Cannot use IBMBaaSConfig until after IBMBaaS.initializeSDK is called");
		}
		return instance;
	}

	// This method exists to ensure that only IBMBaaS can be used to initialize
	// the config
	public static synchronized void initializeConfiguration(IBMBaaS creator,
			Context context, String applicationId) {
		// A null creator is ignored, and once an instance exists later calls are ignored too, so a
		// later context or id has no effect.
		if (creator != null) {
			if (instance == null) {
				instance = new IBMBaaSConfig(context, applicationId);
			}
		}
	}

	public void clearSecurityContext() {
		securityProvider = null;
		securityToken = null;
	}

	public String getApplicationId() {
		return (String) configurationSettingsMap.get(PROPERTY_NAME_APP_ID);
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getBaaSURL() {
		return (String) configurationSettingsMap.get(PROPERTY_NAME_BAAS_URL);
	}

	public String getClientId() {
		return (String) configurationSettingsMap.get(PROPERTY_NAME_CLIENT_ID);
	}

	public String getClientPlatformType() {
		return CLIENT_PLATFORM_TYPE;
	}

	/**
	 * Returns the raw value: a String for the seeded defaults, or any JSON value type taken from
	 * the file.
	 */
	public Object getConfiguationSetting(String key) {
		return configurationSettingsMap.get(key);

	}

	public JSONObject getConfiguationSettings() {
		return new JSONObject(configurationSettingsMap);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Delegates to the DeviceIdProvider plugin registered with the plugin manager.
	 */
	public String getDeviceId() {
		return IBMPluginManager.getInstance()
				.getPluginByClass(DeviceIdProvider.class).getDeviceId();
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDevicePlatformVersion() {
		return devicePlatformVersion;
	}

	/**
	 * Never returns null; a class with no entry gets a new empty object.
	 */
	public JSONObject getPluginConfigurationSettings(String className) {
		JSONObject jsonObject = pluginConfigurationMap.get(className);
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	public String getSecurityProvider() {
		return securityProvider;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Makes two passes: the "plugins" array into the per-class map, then every top-level key,
	 * including "plugins" itself as a JSONArray, into the settings map.
	 */
	private void parseConfiguration(JSONObject configurationJson) {
		try {
			JSONArray pluginsArray = null;
			if (configurationJson.has(PROPERTY_NAME_PLUGINS)) {
				pluginsArray = configurationJson
						.getJSONArray(PROPERTY_NAME_PLUGINS);
			}
			if (pluginsArray != null) {
				for (int i = 0; i < pluginsArray.length(); i++) {
					JSONObject pluginData = pluginsArray.getJSONObject(i);
					// A plugin entry without "class" throws JSONException, which becomes the
					// RuntimeException below.
					String pluginClassName = pluginData.getString("class");

					JSONObject pluginParams = null;
					if (pluginData.has("parameters")) {
						pluginParams = pluginData.getJSONObject("parameters");
					} else {
						pluginParams = new JSONObject();
					}
					// The same class listed twice in the file is fatal rather than merged.
					if (pluginConfigurationMap.containsKey(pluginClassName)) {
						throw new RuntimeException("Duplicate plugin className "
								+ pluginClassName);
					}
					pluginConfigurationMap.put(pluginClassName, pluginParams);
				}
			}

			Iterator<?> keyIterator = configurationJson.keys();
			while (keyIterator.hasNext()) {
				Object keyObject = keyIterator.next();
				// Only String keys are copied; other keys are skipped.
				if (keyObject instanceof String) {
					String key = (String) keyObject;
					Object valueObject = configurationJson.get(key);
					configurationSettingsMap.put(key, valueObject);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(
					"Failed parsing settings from configuration.json");
		}
	}

	/**
	 * Stores the provider as its toString form; clearSecurityContext resets both fields to null.
	 */
	public void setSecurityContext(IBMBaaS.SecurityProvider provider, String token) {
		securityToken = token;
		securityProvider = provider.toString();

	}
}
