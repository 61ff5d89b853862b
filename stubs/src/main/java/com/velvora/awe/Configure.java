package com.velvora.awe;

import com.velvora.are.ARE;

/**
 * Stand-in for the web application's configuration: its settings are the global properties of
 * etc/are.xml (for example FlowModelPath, WorkDocSavePath).
 */
public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance(javax.servlet.ServletContext ctx) {
		return instance;
	}

	public static Configure getInstance() {
		return instance;
	}

	public String getConfigure(String key) {
		return ARE.getProperty(key);
	}

	public String getConfigure(String key, String defaultValue) {
		String v = ARE.getProperty(key);
		return v == null || v.isEmpty() ? defaultValue : v;
	}
}
