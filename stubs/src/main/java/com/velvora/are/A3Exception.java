package com.velvora.are;

import java.util.Arrays;

/**
 * Stand-in for the platform's coded error: an error code such as "FLOW-1001" and the values that
 * fill the %1, %2 ... of its message. The stand-in has no message registry, so the message is the
 * code followed by the values.
 */
public class A3Exception extends Exception {
	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public A3Exception(String errorCode, Object[] parameters) {
		this(errorCode, null, parameters);
	}

	public A3Exception(String errorCode, Throwable cause, Object[] parameters) {
		super(errorCode + (parameters == null || parameters.length == 0 ? "" : " " + Arrays.toString(parameters)), cause);
		this.errorCode = errorCode;
	}

	/** The code text prefix-mmmm, e.g. errorCode("FLOW", 4) gives "FLOW-0004". */
	protected static String errorCode(String prefix, int number) {
		return String.format("%s-%04d", prefix, number);
	}

	public String getErrorCode() {
		return errorCode;
	}
}
