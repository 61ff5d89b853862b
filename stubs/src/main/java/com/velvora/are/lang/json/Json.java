package com.velvora.are.lang.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's JSON value: an object (members in order) or an array. Nested objects
 * and arrays are Json; scalars are String, Long, BigDecimal, Boolean or null.
 */
public class Json {
	final Map<String, Object> members;
	final List<Object> elements;

	private Json(Map<String, Object> members, List<Object> elements) {
		this.members = members;
		this.elements = elements;
	}

	public static Json createObject() {
		return new Json(new LinkedHashMap<String, Object>(), null);
	}

	static Json createArray() {
		return new Json(null, new ArrayList<Object>());
	}

	public Json putElement(String key, Object value) {
		members.put(key, value);
		return this;
	}

	public static String encode(Json j) {
		return JsonEncoder.encode(j);
	}

	/** The member as text (nested values as JSON text); null when missing. */
	public String getString(String key) {
		Object v = getValue(key);
		return v == null ? null : v instanceof Json ? encode((Json) v) : v.toString();
	}

	public Object getValue(String key) {
		return members == null ? null : members.get(key);
	}

	public Object getValue(int index) {
		return elements.get(index);
	}

	public Json getJson(String key) {
		Object v = getValue(key);
		return v instanceof Json ? (Json) v : null;
	}

	public Json getJson(int index) {
		Object v = elements.get(index);
		return v instanceof Json ? (Json) v : null;
	}

	/** Number of elements of an array (of members of an object). */
	public int size() {
		return elements != null ? elements.size() : members.size();
	}

	void add(Object value) {
		elements.add(value);
	}
}
