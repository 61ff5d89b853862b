package com.velvora.dict.als.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

/**
 * Stand-in for the platform's cached name look-ups over business-object classes.
 */
public class NameCache {
	private static final Map<String, Optional<String>> cache = new ConcurrentHashMap<String, Optional<String>>();

	/** The returnAttribute of the className row whose keyAttribute is keyValue; null when there is none. */
	public static String getName(String className, String returnAttribute, String keyAttribute, String keyValue) throws JBOException {
		String k = className + "|" + returnAttribute + "|" + keyAttribute + "|" + keyValue;
		Optional<String> v = cache.get(k);
		if (v == null) {
			BizObject o = JBOFactory.createBizObjectQuery(className, "select " + returnAttribute + " from O where " + keyAttribute + "=:key")
					.setParameter("key", keyValue).getSingleResult(false);
			v = Optional.ofNullable(o == null ? null : o.getAttribute(0).getString());
			cache.put(k, v);
		}
		return v.orElse(null);
	}
}
