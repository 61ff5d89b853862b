package com.velvora.awe.web.controller;

import javax.servlet.http.HttpServletRequest;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.awe.util.Transaction;

/**
 * Stand-in for the platform's REST controller base: the payload of a request message as Json and
 * a transaction on data source als for the request.
 */
public class ControllerBase {
	public ControllerBase() {
	}

	/** The message's body (a JSON object as read by the web framework, JSON text or a Json). */
	protected Json messageBody(ServiceMessage<?> sm) {
		Object body = sm == null ? null : sm.getBody();
		if (body instanceof Json)
			return (Json) body;
		if (body == null)
			return Json.createObject();
		Json json = JsonDecoder.decode(body instanceof String ? (String) body : JsonEncoder.encode(body));
		return json == null ? Json.createObject() : json;
	}

	protected Transaction getSqlca(HttpServletRequest request) {
		return new Transaction("als");
	}
}
