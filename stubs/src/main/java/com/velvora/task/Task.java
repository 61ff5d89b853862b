package com.velvora.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's running task: properties shared by its units.
 */
public class Task {
	private final Map<String, String> properties = new HashMap<String, String>();

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
