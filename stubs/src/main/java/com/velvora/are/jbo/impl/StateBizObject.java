package com.velvora.are.jbo.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's business object that remembers the values it was loaded with, so a
 * save knows whether to insert or update and by which key.
 */
public class StateBizObject extends BizObject {
	private Map<String, Object> original;

	public StateBizObject(Set<String> columns) {
		super(columns);
	}

	/** The value as loaded (or last saved); null for a new object. */
	public Object getOriginalValue(String name) {
		return original == null ? null : original.get(name.toUpperCase());
	}

	/** True once the object was loaded from or saved to the database. */
	public boolean isLoaded() {
		return original != null;
	}

	/** Takes the current values as the stored ones. */
	public void markLoaded() {
		original = new HashMap<String, Object>();
		for (DataElement e : attributes)
			original.put(e.getName().toUpperCase(), e.getValue());
	}
}
