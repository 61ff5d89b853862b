package com.velvora.awe.dw.handler.impl;

import java.util.Map;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.util.Transaction;

/**
 * Stand-in for the platform's data-window save: it loads the object of a class by its key (or
 * creates it when the key finds none), sets the page's attribute values, lets the page's handler
 * check it (manager set, validityCheck before the insert or update; it lives in the handlers'
 * package to call that hook) and saves it in one transaction. Returns null when saved, else the
 * handler's errors.
 */
public class DataWindow {
	public static String save(String className, Map<String, String> key, Map<String, String> values, String handlerClass) throws Exception {
		Transaction tx = new Transaction("als");
		try {
			BizObjectManager manager = JBOFactory.getBizObjectManager(tx, className);
			BizObject bo = null;
			if (key != null && !key.isEmpty()) {
				BizObjectKey k = manager.getKey();
				for (Map.Entry<String, String> e : key.entrySet())
					k.setAttributeValue(e.getKey(), e.getValue());
				bo = manager.getObject(k);
			}
			boolean isInsert = bo == null;
			if (isInsert) {
				bo = manager.newObject();
				if (key != null)
					for (Map.Entry<String, String> e : key.entrySet())
						bo.setAttributeValue(e.getKey(), e.getValue());
			}
			if (values != null)
				for (Map.Entry<String, String> e : values.entrySet())
					bo.setAttributeValue(e.getKey(), e.getValue());
			if (handlerClass != null && !handlerClass.isEmpty()) {
				CommonHandler handler = (CommonHandler) Class.forName(handlerClass, true, Thread.currentThread().getContextClassLoader())
						.getConstructor().newInstance();
				handler.manager = manager;
				if (!handler.validityCheck(bo, isInsert)) {
					tx.rollback();
					return handler.errors == null ? "" : handler.errors;
				}
			}
			manager.saveObject(bo);
			tx.commit();
			return null;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		}
	}
}
