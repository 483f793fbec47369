/*
 * Holds one metric as a plain bean whose action, value and timestamp are each null until their
 * setter is called.
 */
package com.ibm.mobile.services.push.metrics;

import java.util.Date;

/**
 * One recorded metric: what happened, a value, and when.
 */
public class Metric {

	private String action;
	private String value;
	private Date timeStamp;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
