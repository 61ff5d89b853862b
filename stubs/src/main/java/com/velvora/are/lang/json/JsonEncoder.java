package com.velvora.are.lang.json;

import java.util.Map;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's JSON writer: Json, Map, Iterable, String, Number, Boolean, null, and
 * a BizObject as an object of its attributes' text values.
 */
public class JsonEncoder {
	public static String encode(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Json)
			v = ((Json) v).members != null ? ((Json) v).members : ((Json) v).elements;
		if (v == null || v instanceof Number || v instanceof Boolean)
			b.append(v);
		else if (v instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(b.charAt(b.length() - 1) == '{' ? "" : ",");
				string(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Iterable) {
			b.append('[');
			for (Object o : (Iterable<?>) v) {
				b.append(b.charAt(b.length() - 1) == '[' ? "" : ",");
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof BizObject) {
			b.append('{');
			for (DataElement e : ((BizObject) v).getAttributes()) {
				b.append(b.charAt(b.length() - 1) == '{' ? "" : ",");
				string(b, e.getName());
				b.append(':');
				write(b, e.getString());
			}
			b.append('}');
		} else
			string(b, v.toString());
	}

	private static void string(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			int i = "\"\\\b\f\n\r\t".indexOf(c);
			if (i >= 0)
				b.append('\\').append("\"\\bfnrt".charAt(i));
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}
}
