package com.velvora.awe.control;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.bizlet.Bizlet;

/**
 * Stand-in for the page host that runs a business class's method for a page: it creates the class
 * (a public constructor whose parameters are all named among the arguments, else the no-argument
 * one), gives a bizlet every argument as an attribute, sets the other arguments through the
 * class's String setters and the request's transaction through setters that take one, calls the
 * named public method (its parameters filled with the transaction, its connection to als, or the
 * String and boolean arguments of the same names; of several overloads the one using the most),
 * commits the transaction, and returns the result as text (arrays, lists, maps and business
 * objects as JSON, other objects as JSON objects of their public getters). Argument names match
 * regardless of case. On an error the transaction is rolled back. Parameter names are known for
 * classes compiled with -parameters.
 */
public class PageHost {
	public static String run(String className, String method, Map<String, String> arguments) throws Exception {
		TreeMap<String, String> args = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (arguments != null)
			args.putAll(arguments);
		Transaction sqlca = new Transaction("als");
		try {
			Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			Executable ctor = best(List.of(c.getConstructors()), args);
			if (ctor == null)
				throw new NoSuchMethodException(className + ": no public constructor for " + args.keySet());
			Object o = ((Constructor<?>) ctor).newInstance(values(ctor, args, sqlca));
			Map<String, String> rest = new TreeMap<String, String>(args); // args' order: names without case
			for (Parameter p : ctor.getParameters())
				rest.remove(p.getName());
			if (o instanceof Bizlet)
				for (Map.Entry<String, String> e : args.entrySet())
					((Bizlet) o).setAttribute(e.getKey(), e.getValue());
			for (Method m : c.getMethods()) {
				if (!m.getName().startsWith("set") || m.getParameterCount() != 1)
					continue;
				Class<?> t = m.getParameterTypes()[0];
				String name = m.getName().substring(3);
				if (t == String.class && rest.containsKey(name))
					m.invoke(o, rest.get(name));
				else if (takesTransaction(t))
					m.invoke(o, sqlca);
			}
			List<Executable> methods = new ArrayList<Executable>();
			for (Method m : c.getMethods())
				if (m.getName().equals(method))
					methods.add(m);
			Executable m = best(methods, args);
			if (m == null)
				throw new NoSuchMethodException(className + "." + method + " for " + args.keySet());
			String result = text(((Method) m).invoke(o, values(m, args, sqlca)));
			sqlca.commit();
			return result;
		} catch (Throwable e) {
			sqlca.rollback();
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
		}
	}

	/** Of those whose every parameter takes a transaction, a connection or a named String or boolean argument, the one with the most parameters. */
	private static Executable best(List<? extends Executable> candidates, Map<String, String> args) {
		Executable best = null;
		outer: for (Executable e : candidates) {
			for (Parameter p : e.getParameters())
				if (!takesTransaction(p.getType()) && p.getType() != Connection.class && !(named(p.getType()) && args.containsKey(p.getName())))
					continue outer;
			if (best == null || e.getParameterCount() > best.getParameterCount())
				best = e;
		}
		return best;
	}

	private static boolean named(Class<?> t) {
		return t == String.class || t == boolean.class;
	}

	private static boolean takesTransaction(Class<?> t) {
		return t != Object.class && t.isAssignableFrom(Transaction.class);
	}

	private static Object[] values(Executable e, Map<String, String> args, Transaction sqlca) throws Exception {
		Parameter[] ps = e.getParameters();
		Object[] values = new Object[ps.length];
		for (int i = 0; i < ps.length; i++) {
			Class<?> t = ps[i].getType();
			String arg = args.get(ps[i].getName());
			values[i] = t == String.class ? arg : t == boolean.class ? Boolean.valueOf(arg) : t == Connection.class ? sqlca.getConnection("als") : sqlca;
		}
		return values;
	}

	private static String text(Object v) throws Exception {
		return v == null ? "" : v instanceof String ? (String) v : JsonEncoder.encode(plain(v));
	}

	/** Arrays become lists and other objects maps of their public getters (nested ones too), so JsonEncoder writes them. */
	private static Object plain(Object v) throws Exception {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof BizObject || v instanceof Json)
			return v;
		List<Object> list = new ArrayList<Object>();
		if (v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++)
				list.add(plain(Array.get(v, i)));
			return list;
		}
		if (v instanceof Iterable) {
			for (Object o : (Iterable<?>) v)
				list.add(plain(o));
			return list;
		}
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				map.put(e.getKey(), plain(e.getValue()));
			return map;
		}
		for (PropertyDescriptor p : Introspector.getBeanInfo(v.getClass(), Object.class).getPropertyDescriptors())
			if (p.getReadMethod() != null)
				map.put(p.getName(), plain(p.getReadMethod().invoke(v)));
		return map;
	}
}
