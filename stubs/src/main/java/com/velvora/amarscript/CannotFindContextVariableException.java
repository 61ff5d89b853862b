package com.velvora.amarscript;

import com.velvora.awe.AWEException;

/**
 * Stand-in for the script engine's error for a context variable that cannot be resolved.
 */
public class CannotFindContextVariableException extends AWEException {
	private static final long serialVersionUID = 1L;

	public CannotFindContextVariableException(String message) {
		super(message);
	}
}
