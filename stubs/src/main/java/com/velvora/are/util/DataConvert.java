package com.velvora.are.util;

/**
 * Stand-in for the platform's conversion helpers.
 */
public class DataConvert {
	/** Decimal parse of trimmed text; null, empty or non-numeric text gives 0. */
	public static int toInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
