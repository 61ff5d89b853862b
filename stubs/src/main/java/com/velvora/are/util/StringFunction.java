package com.velvora.are.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Stand-in for the platform's text and date helpers. Dates are "yyyy/MM/dd", months "yyyy/MM".
 */
public class StringFunction {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	public static String getToday() {
		return LocalDate.now().format(DAY);
	}

	public static String getNow() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	public static String getRelativeDate(String date, int days) {
		return LocalDate.parse(date, DAY).plusDays(days).format(DAY);
	}

	public static String getRelativeMonth(String date, int months) {
		return LocalDate.parse(date, DAY).plusMonths(months).format(DAY);
	}

	/** Moves a month "yyyy/MM" (or a date "yyyy/MM/dd") by amount units; only "month" is known. */
	public static String getRelativeAccountMonth(String date, String unit, int amount) throws Exception {
		if (!"month".equals(unit))
			throw new Exception("unknown unit: " + unit);
		String day = date.length() == 7 ? date + "/01" : date;
		return LocalDate.parse(day, DAY).plusMonths(amount).format(DAY).substring(0, date.length());
	}

	public static String date2String(Date d, String separator) {
		return new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd").format(d);
	}

	public static String[] toStringArray(String s, String separator) {
		if (s == null || s.length() == 0)
			return new String[0];
		return s.split(java.util.regex.Pattern.quote(separator), -1);
	}
}
