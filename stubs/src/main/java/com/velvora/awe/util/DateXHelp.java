package com.velvora.awe.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the web layer's date helpers.
 */
public class DateXHelp {
	/** The current date and time as yyyy/MM/dd HH:mm:ss. */
	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}
}
