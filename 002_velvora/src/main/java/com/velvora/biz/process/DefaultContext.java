/*
 * Keeps named objects in a HashMap that is created only on the first set, so reads before any set
 * find nothing instead of failing.
 */
package com.velvora.biz.process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName DefaultContext
 */
public class DefaultContext  implements Context 
{
	private Map<String, Object> cache = null;
	private String name = "DefaultContext";
	
	
	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public Object get(String key) {
		Object object = null;
		if (hasCached(key)) {
			object = cache.get(key);
		}
		return object;
	}



	public Object set(String key, Object value) throws Exception {
		if (this.cache == null) {
			this.cache = new HashMap<String, Object>();
		}
		return this.cache.put(key, value);
	}



	public String getName() {
		return this.name;
	}


	public boolean has(String key) {
		return hasCached(key);
	}
	
	
	/**
	 * Returns a copy, so callers can change it without touching the context.
	 */
	public Set<String> keys(){
		Set<String> keys = new HashSet<String>();
		if(this.cache!=null){
			keys.addAll(this.cache.keySet());
		}
		return keys;
	}

	public boolean hasCached(String objectName) {
		if ((this.cache != null) && (this.cache.containsKey(objectName))) {
			return true;
		}
		return false;
	}
}
