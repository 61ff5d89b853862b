package com.velvora.amarscript;

import java.util.List;

import com.velvora.awe.AWEException;

/**
 * Stand-in for the script engine's typed value: a type word ("String", "Number", "Boolean",
 * "Null", or an element type with "[]" holding a list of Any) and the value, kept as written.
 */
public class Any {
	private final String type;
	private final Object value;

	public Any(Object value) {
		this(value == null ? "Null" : value instanceof Number ? "Number" : value instanceof Boolean ? "Boolean" : "String", value);
	}

	public Any(String type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	/** The value as held: text, a number, or for arrays the list of element Anys. */
	public Object getValue() {
		return value;
	}

	/** The value as text; numbers keep their digits as written. Arrays are not text. */
	public String stringValue() throws AWEException {
		if (type.endsWith("[]")) throw new AWEException("数组不能转换为字符串:" + this);
		return value == null ? "" : value.toString();
	}

	public String toString() {
		if (type.endsWith("[]")) {
			StringBuilder sb = new StringBuilder("{");
			for (Object o : (List<?>) value) sb.append(sb.length() > 1 ? "," : "").append(o);
			return sb.append("}").toString();
		}
		return "String".equals(type) ? "\"" + value + "\"" : String.valueOf(value);
	}
}
