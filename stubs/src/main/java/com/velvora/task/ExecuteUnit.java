package com.velvora.task;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.velvora.are.ARE;
import com.velvora.are.log.Log;

/**
 * Stand-in for the platform's batch unit: configured properties, a logger and the target it runs
 * in; execute() returns 1 for success.
 */
public abstract class ExecuteUnit {
	protected Log logger = ARE.getLog(getClass());
	private final Map<String, String> properties = new HashMap<String, String>();
	private Target target;

	public abstract int execute();

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	/** Calls target.setName(value) for each configured property that has such a setter. */
	public void transferObjectProperties(Object target) {
		transferProperties(properties, target);
	}

	/**
	 * Calls bean.setName(value) for each property that has a setter taking a String, double, int
	 * or boolean; other properties are skipped.
	 */
	public static void transferProperties(Map<String, String> properties, Object bean) {
		for (Map.Entry<String, String> p : properties.entrySet()) {
			String setter = "set" + Character.toUpperCase(p.getKey().charAt(0)) + p.getKey().substring(1);
			String v = p.getValue();
			for (Method m : bean.getClass().getMethods()) {
				if (!m.getName().equals(setter) || m.getParameterCount() != 1)
					continue;
				Class<?> t = m.getParameterTypes()[0];
				Object arg = t == String.class ? v : t == double.class ? (Object) Double.valueOf(v)
						: t == int.class ? (Object) Integer.valueOf(v) : t == boolean.class ? (Object) Boolean.valueOf(v) : null;
				try {
					if (arg != null) {
						m.invoke(bean, arg);
						break;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("cannot set " + p.getKey(), e);
				}
			}
		}
	}
}
