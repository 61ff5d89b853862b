package com.velvora.are.lang;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's date text: "yyyy/MM/dd HH:mm:ss".
 */
public class DateX {
	public static String format(Date d) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d);
	}
}
