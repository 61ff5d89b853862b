package com.velvora.awe;

/**
 * Stand-in for the web layer's checked exception.
 */
public class AWEException extends Exception {
	private static final long serialVersionUID = 1L;

	public AWEException(String message) {
		super(message);
	}
}
