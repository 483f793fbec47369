package com.ibm.mobile.services.push.internal;

/**
 * The push server's paths for one application, relative to the BaaS URL and not encoded:
 * push/v1/apps/<application id>/...
 */
public class IBMPushUrlBuilder {

	private final String base;

	public IBMPushUrlBuilder(String applicationId) {
		base = "push/v1/apps/" + applicationId + "/";
	}

	public String getSettingsUrl() {
		return base + "settings";
	}

	public String getDevicesUrl() {
		return base + "devices";
	}

	public String getDeviceIdUrl(String deviceId) {
		return getDevicesUrl() + "/" + deviceId;
	}

	public String getTagsUrl() {
		return base + "tags";
	}

	public String getSubscriptionsUrl() {
		return base + "subscriptions";
	}

	/** A device's subscriptions; with a tag name, that one subscription. */
	public String getSubscriptionsUrl(String deviceId, String tagName) {
		return getSubscriptionsUrl() + "?deviceId=" + deviceId + (tagName == null ? "" : "&tagName=" + tagName);
	}

	public String getMetricsUrl(String deviceId) {
		return getDeviceIdUrl(deviceId) + "/metrics";
	}
}
