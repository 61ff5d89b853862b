package com.velvora.are.lang.json;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's JSON parser.
 */
public class JsonDecoder {
	private final String text;
	private int pos;

	private JsonDecoder(String text) {
		this.text = text;
	}

	/** The object or array the text holds; null for empty or malformed text. */
	public static Json decode(String text) {
		if (text == null || text.trim().isEmpty())
			return null;
		JsonDecoder d = new JsonDecoder(text);
		try {
			Object v = d.value();
			d.skip();
			return v instanceof Json && d.pos == text.length() ? (Json) v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Object value() {
		skip();
		char c = text.charAt(pos);
		if (c == '{') {
			Json o = Json.createObject();
			pos++;
			if (next() != '}')
				do {
					skip();
					String key = string();
					if (next() != ':')
						throw new IllegalArgumentException("':' expected at " + pos);
					pos++;
					o.putElement(key, value());
				} while (comma());
			expect('}');
			return o;
		}
		if (c == '[') {
			Json a = Json.createArray();
			pos++;
			if (next() != ']')
				do
					a.add(value());
				while (comma());
			expect(']');
			return a;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		return number.matches("-?\\d{1,18}") ? (Object) Long.valueOf(number) : new BigDecimal(number);
	}

	private String string() {
		if (text.charAt(pos) != '"')
			throw new IllegalArgumentException("string expected at " + pos);
		StringBuilder b = new StringBuilder();
		for (pos++; text.charAt(pos) != '"'; pos++) {
			char c = text.charAt(pos);
			if (c == '\\') {
				c = text.charAt(++pos);
				int i = "\"\\/bfnrt".indexOf(c);
				if (c == 'u') {
					b.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
					pos += 4;
				} else if (i < 0)
					throw new IllegalArgumentException("bad escape at " + pos);
				else
					b.append("\"\\/\b\f\n\r\t".charAt(i));
			} else
				b.append(c);
		}
		pos++;
		return b.toString();
	}

	private boolean comma() {
		if (next() == ',') {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (next() != c)
			throw new IllegalArgumentException("'" + c + "' expected at " + pos);
		pos++;
	}

	private char next() {
		skip();
		return text.charAt(pos);
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
