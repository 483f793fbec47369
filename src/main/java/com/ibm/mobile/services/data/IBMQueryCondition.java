package com.ibm.mobile.services.data;

/**
 * One condition of a query: a key, how it compares ("equals"), and the value.
 */
public class IBMQueryCondition {

	private final String key;
	private final String condition;
	private final Object value;

	private IBMQueryCondition(String key, String condition, Object value) {
		this.key = key;
		this.condition = condition;
		this.value = value;
	}

	public static IBMQueryCondition condition(String key, String condition, Object value) {
		return new IBMQueryCondition(key, condition, value);
	}

	public String getKey() {
		return key;
	}

	public String getCondition() {
		return condition;
	}

	public Object getValue() {
		return value;
	}
}
