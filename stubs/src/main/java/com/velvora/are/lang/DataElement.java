package com.velvora.are.lang;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's named value: an attribute of a business object (its value) or of a
 * business-object class (its name, label and type code).
 */
public class DataElement {
	public static final byte STRING = 0, INT = 1, LONG = 2, DATE = 3, DOUBLE = 4, BOOLEAN = 8;

	private final String name;
	private String label;
	private byte type;
	private Object value;

	public DataElement(String name, String label, byte type, Object value) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.value = value;
	}

	/** The value as text; null for a null value; numbers without exponent. */
	public String getString() {
		if (value == null)
			return null;
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/** The value as int; 0 for a null or empty value. */
	public int getInt() {
		if (value instanceof Number)
			return ((Number) value).intValue();
		String s = getString();
		return s == null || s.trim().length() == 0 ? 0 : (int) Double.parseDouble(s.trim());
	}

	public Object getValue() {
		return value;
	}

	public void setValue(String v) {
		value = v;
	}

	public void setValue(Object v) {
		value = v;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public byte getType() {
		return type;
	}

	@Override
	public String toString() {
		String s = getString();
		return s == null ? "" : s;
	}
}
