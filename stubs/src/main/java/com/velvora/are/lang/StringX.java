package com.velvora.are.lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringX {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isSpace(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Reads "yyyy/MM/dd" ('-' also separates) leniently: 2000/02/30 becomes 2000/03/01. */
	public static Date parseDate(String s) {
		try {
			return new SimpleDateFormat("yyyy/MM/dd").parse(s.replace('-', '/'));
		} catch (ParseException e) {
			return null;
		}
	}
}
