package com.velvora.are.jbo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's primary-key value of a business object.
 */
public class BizObjectKey {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setAttributeValue(String name, Object value) {
		values.put(name, value);
	}

	/** The key attributes set so far, in order. */
	public Map<String, Object> getAttributeValues() {
		return values;
	}
}
