package com.velvora.are.jbo.ql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

/**
 * Stand-in for the platform's query-language parser. It translates a query on a business-object
 * class into SQL: the class's own table gets the alias O (or o), other classes are written
 * jbo.x.NAME ALIAS, a bare where-clause means select * from the class's table, "as V.name" names a
 * virtual column, and each :name becomes a JDBC parameter. Function calls pass through to SQL only
 * for the built-in functions and those registered with registerFunction.
 */
public class Parser {
	private static final Set<String> functions = ConcurrentHashMap.newKeySet();
	private static final Set<String> keywords = new HashSet<String>(Arrays.asList("in", "exists", "not", "and", "or",
			"values", "from", "where", "select", "like", "when", "then", "else", "on", "is", "set", "by"));
	private static final Pattern AS_NAME = Pattern.compile("(?is).*\\s+as\\s+([\\w$]+)");

	static {
		functions.addAll(Arrays.asList("COUNT", "MAX", "MIN", "SUM", "AVG", "NVL", "COALESCE", "UPPER", "LOWER",
				"LENGTH", "SUBSTR", "TRIM", "REPLACE", "TO_CHAR", "TO_NUMBER"));
	}

	/** A translated statement: SQL text, parameter names in order of use, the select list's names. */
	public static class Statement {
		public final String sql;
		public final List<String> parameters;
		public final List<String> names;
		public final boolean select;

		Statement(String sql, List<String> parameters, List<String> names, boolean select) {
			this.sql = sql;
			this.parameters = parameters;
			this.names = names;
			this.select = select;
		}
	}

	public static void registerFunction(String functionName) {
		functions.add(functionName.toUpperCase(Locale.ROOT));
	}

	/** Translates a query on the class className into SQL. */
	public static Statement translate(String jql, String className) throws JBOException {
		String text = jql.trim();
		String head = text.toLowerCase(Locale.ROOT);
		boolean select = head.matches("(?s)select\\b.*");
		if (!select && !head.matches("(?s)(update|delete)\\b.*")) {
			text = "select * from O " + (head.startsWith("order ") ? "" : "where ") + text;
			select = true;
		}
		List<String> parameters = new ArrayList<String>();
		String sql = scan(text, parameters, JBOFactory.getFactory().getTable(className), jql);
		return new Statement(sql, parameters, select ? selectNames(sql) : null, select);
	}

	/**
	 * Replaces each :name outside quoted literals by ? and adds the name to parameters. With a table
	 * given, also maps class names and the alias O to tables and strips V. from virtual columns.
	 */
	public static String scan(String text, List<String> parameters, String table, String jql) throws JBOException {
		StringBuilder out = new StringBuilder();
		String previous = null;
		int n = text.length();
		for (int i = 0; i < n;) {
			char c = text.charAt(i);
			if (c == '\'') {
				int j = i + 1;
				while (j < n && (text.charAt(j) != '\'' || j + 1 < n && text.charAt(j + 1) == '\''))
					j += text.charAt(j) == '\'' ? 2 : 1;
				out.append(text, i, Math.min(j + 1, n));
				i = j + 1;
				previous = null;
			} else if (c == ':' && i + 1 < n && isStart(text.charAt(i + 1))) {
				int j = end(text, i + 1, false);
				parameters.add(text.substring(i + 1, j));
				out.append('?');
				i = j;
				previous = null;
			} else if (isStart(c)) {
				int j = end(text, i, true);
				String word = text.substring(i, j), lower = word.toLowerCase(Locale.ROOT);
				if (table == null)
					out.append(word);
				else if (lower.startsWith("jbo."))
					out.append(JBOFactory.getFactory().getTable(word));
				else if (lower.equals("o"))
					out.append(table).append(' ').append(word);
				else if (lower.startsWith("v.") && "as".equals(previous))
					out.append(word.substring(2));
				else {
					int k = j;
					while (k < n && Character.isWhitespace(text.charAt(k)))
						k++;
					if (k < n && text.charAt(k) == '(' && word.indexOf('.') < 0 && !keywords.contains(lower)
							&& !functions.contains(word.toUpperCase(Locale.ROOT)))
						throw new JBOException("unknown function " + word + " in: " + jql);
					out.append(word);
				}
				previous = lower;
				i = j;
			} else {
				if (Character.isDigit(c)) {
					int j = end(text, i, true);
					out.append(text, i, j);
					i = j;
				} else {
					out.append(c);
					i++;
				}
				if (!Character.isWhitespace(c))
					previous = null;
			}
		}
		return out.toString();
	}

	private static boolean isStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static int end(String text, int i, boolean dots) {
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
				|| text.charAt(i) == '$' || dots && text.charAt(i) == '.'))
			i++;
		return i;
	}

	/** The names the select list gives its columns (the part after the last dot, or the alias). */
	private static List<String> selectNames(String sql) {
		String masked = mask(sql);
		Matcher m = Pattern.compile("(?i)\\bfrom\\b").matcher(masked);
		List<String> names = new ArrayList<String>();
		if (!m.find())
			return names;
		int start = 6;
		for (int i = 6; i <= m.start(); i++) {
			if (i == m.start() || masked.charAt(i) == ',') {
				String item = sql.substring(start, i).trim();
				Matcher as = AS_NAME.matcher(item);
				String name = as.matches() ? as.group(1) : item.substring(item.lastIndexOf('.') + 1);
				if (name.matches("[\\p{L}_][\\p{L}\\d_$]*"))
					names.add(name);
				start = i + 1;
			}
		}
		return names;
	}

	/** The text with quoted literals and parenthesised parts blanked out. */
	private static String mask(String sql) {
		StringBuilder b = new StringBuilder(sql);
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < b.length(); i++) {
			char c = b.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (quoted || depth > 0)
				b.setCharAt(i, ' ');
		}
		return b.toString();
	}
}
