package com.talrofen.saler.adapters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between Calendar and the one time form the app and its server use,
 * yyyy-MM-dd'T'HH:mm:ss'Z', in UTC.
 */
public final class ISO8601 {
	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String fromCalendar(Calendar calendar) {
		return format().format(calendar.getTime());
	}

	public static Calendar toCalendar(String iso8601) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format().parse(iso8601));
		return calendar;
	}

	/**
	 * A readable date such as 17.12.2026, or "" when the text doesn't parse.
	 */
	public static String toString(String iso8601) {
		try {
			return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(toCalendar(iso8601).getTime());
		} catch (ParseException e) {
			return "";
		}
	}
}
