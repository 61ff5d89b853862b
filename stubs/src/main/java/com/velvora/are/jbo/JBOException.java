package com.velvora.are.jbo;

import com.velvora.are.AREException;

/**
 * Stand-in for the object-query layer's checked exception.
 */
public class JBOException extends AREException {
	private static final long serialVersionUID = 1L;

	public JBOException(String message) {
		super(message);
	}

	public JBOException(String message, Throwable cause) {
		super(message, cause);
	}
}
