/*
 * Formats and parses UTC timestamps with millisecond precision in one fixed pattern.
 */
package com.ibm.mobile.services.push.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date-times in UTC, to the millisecond: 2014-06-01T12:30:00.000Z.
 */
public final class ISO8601 {

	private ISO8601() {
	}

	/**
	 * A new format is built on each call, because SimpleDateFormat is not thread-safe. Locale.US
	 * keeps the digits ASCII.
	 */
	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String toString(Calendar calendar) {
		return toString(calendar.getTime());
	}

	public static String toString(Date date) {
		return format().format(date);
	}

	public static Date toDate(String text) throws ParseException {
		// The text must end in a literal Z, and it is read as UTC.
		return format().parse(text);
	}
}
