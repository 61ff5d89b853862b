package com.velvora.awe.dw.handler.impl;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;

/**
 * Stand-in for the platform's data-window save handler. The host sets manager to the manager of
 * the edited class and calls validityCheck before inserting or updating an object; on false it
 * aborts the save and shows errors. This base accepts everything.
 */
public class CommonHandler {
	protected String errors;
	protected BizObjectManager manager;

	public CommonHandler() {
	}

	protected boolean validityCheck(BizObject bo, boolean isInsert) {
		return true;
	}
}
