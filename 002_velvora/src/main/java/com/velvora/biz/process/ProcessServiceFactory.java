package com.velvora.biz.process;

import com.velvora.biz.process.impl.ALSProcessServiceX;

/**
 * Hands out the process service. Each call gets a new instance, because a service keeps the
 * caller's Sqlca and transaction in its fields.
 */
public class ProcessServiceFactory {
	/**
	 * A new service on every call. Never keep one across callers.
	 */
	public static ProcessService getService() {
		return new ALSProcessServiceX();
	}
}
