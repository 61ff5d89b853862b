package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's business-object class metadata: label and attribute definitions
 * (taken from the table's columns).
 */
public class BizObjectClass {
	private final String label;
	private final DataElement[] attributes;

	public BizObjectClass(String label, DataElement[] attributes) {
		this.label = label;
		this.attributes = attributes;
	}

	public String getLabel() {
		return label;
	}

	public DataElement getAttribute(String name) {
		for (DataElement e : attributes)
			if (e.getName().equalsIgnoreCase(name))
				return e;
		return null;
	}

	public DataElement[] getAttributes() {
		return attributes;
	}
}
