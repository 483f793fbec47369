package com.ibm.mobile.services.push.metrics;

/**
 * What a metric records: the application opened, notifications enabled, a notification opened.
 */
public enum MetricAction {
	APP_OPENED, OS_NOTIF_ENABLED, SN_CLICKED;

	public String getMetricName() {
		return name();
	}
}
