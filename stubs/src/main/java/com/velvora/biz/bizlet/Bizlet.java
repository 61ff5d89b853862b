package com.velvora.biz.bizlet;

import java.util.Map;
import java.util.TreeMap;

import com.velvora.awe.util.Transaction;

/**
 * Stand-in for a server-side action the page host runs: the host sets its arguments, then calls run
 * with the request's transaction. Attribute names match regardless of case.
 */
public abstract class Bizlet {
	private final Map<String, Object> attributes = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public abstract Object run(Transaction Sqlca) throws Exception;

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
