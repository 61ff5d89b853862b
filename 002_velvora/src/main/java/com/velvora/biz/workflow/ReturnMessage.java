package com.velvora.biz.workflow;

/**
 * Result of a flow operation that can be refused: code 0 means success, any other code carries
 * the reason as text.
 */
public class ReturnMessage {
	private final int returnCode;
	private final String returnMessage;

	public ReturnMessage(int returnCode, String returnMessage) {
		this.returnCode = returnCode;
		// A null message is stored as empty text, so getReturnMessage never returns null.
		this.returnMessage = returnMessage == null ? "" : returnMessage;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}
}
