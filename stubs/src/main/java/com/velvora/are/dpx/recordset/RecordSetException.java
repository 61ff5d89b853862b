package com.velvora.are.dpx.recordset;

/**
 * Stand-in for the platform's record-set error.
 */
public class RecordSetException extends Exception {
	private static final long serialVersionUID = 1L;

	public RecordSetException(String message) {
		super(message);
	}

	public RecordSetException(Throwable cause) {
		super(cause);
	}
}
