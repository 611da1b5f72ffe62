package com.lorvaFen.airMobility.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for the core.
 */
public class DateUtils {

	/**
	 * Local time as "yyyy/MM/dd HH:mm:ss.SSS", the same format as AmcStore.DATE_TIME_FORMAT,
	 * e.g. "2024/03/07 14:05:09.250".
	 */
	public static String getFullDateTimeString(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// default time zone is used.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(date);
	}
}
