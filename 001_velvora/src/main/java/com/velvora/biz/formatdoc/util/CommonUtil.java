package com.velvora.biz.formatdoc.util;

/**
 * 数组查找工具
 */
public class CommonUtil {
	/**
	 * Position of the first element equal to s, or -1.
	 */
	public static int strInArr(String[] arr, String s) {
		// A null array gives -1. A null s matches nothing, since null elements are skipped.
		for (int i = 0; arr != null && i < arr.length; i++) {
			if (arr[i] != null && arr[i].equals(s))
				return i;
		}
		return -1;
	}

	/**
	 * Position of the first element equal to s once trimmed (so "a, b" lists match), or -1.
	 */
	public static int strInArr2(String[] arr, String s) {
		// A null array or null s gives -1. Both sides are trimmed, so " b" matches "b".
		for (int i = 0; arr != null && s != null && i < arr.length; i++) {
			if (arr[i] != null && arr[i].trim().equals(s.trim()))
				return i;
		}
		return -1;
	}
}
