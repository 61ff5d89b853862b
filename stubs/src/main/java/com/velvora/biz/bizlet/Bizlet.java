package com.velvora.biz.bizlet;

import java.util.HashMap;
import java.util.Map;

import com.velvora.awe.util.Transaction;

/**
 * Stand-in for a server-side action the page host runs: the host sets its arguments, then calls run
 * with the request's transaction.
 */
public abstract class Bizlet {
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public abstract Object run(Transaction Sqlca) throws Exception;

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
