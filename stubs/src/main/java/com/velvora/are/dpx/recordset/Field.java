package com.velvora.are.dpx.recordset;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's record field: one named value; SQL NULL is null.
 */
public class Field {
	private final String name;
	private Object value;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	/** The value as text, null for NULL; whole numbers come back without a fraction. */
	public String getString() {
		if (value instanceof Number)
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		return value == null ? null : value.toString();
	}

	/** The value as a number; NULL and empty text give 0. */
	public double getDouble() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		String s = getString();
		return s == null || s.trim().length() == 0 ? 0 : Double.parseDouble(s.trim());
	}

	public int getInt() {
		return (int) getDouble();
	}

	public void setValue(Object v) {
		value = v;
	}

	public void setValue(String v) {
		value = v;
	}

	public void setValue(double v) {
		value = v;
	}

	public void setValue(int v) {
		value = v;
	}
}
