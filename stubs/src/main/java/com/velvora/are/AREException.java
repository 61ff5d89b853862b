package com.velvora.are;

/**
 * Stand-in for the platform's base checked exception.
 */
public class AREException extends Exception {
	private static final long serialVersionUID = 1L;

	public AREException(String message) {
		super(message);
	}

	public AREException(String message, Throwable cause) {
		super(message, cause);
	}
}
