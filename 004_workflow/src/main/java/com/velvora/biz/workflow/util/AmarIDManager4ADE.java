package com.velvora.biz.workflow.util;

import com.velvora.amarscript.ID;

/**
 * Design-time tokenizer of the flow script language, as ASTmpExpr.parse reads it. It has no
 * context, so variables (#Name, [Name], ${obj.attr}) and external calls (!Class.method(...)) come
 * back as tokens, never resolved. Every call returns a fresh ID whose Content is the consumed text
 * (at least one character before the end of the text); text it cannot read comes back as one
 * "未知" (unknown) token, which ASTmpExpr reports as a writing error.
 */
public class AmarIDManager4ADE {
	/**
	 * Order matters: two-character operators come before their one-character prefixes, so ">=" is
	 * never split into ">" and "=".
	 */
	private static final String[] OPERATORS = {">=", "<=", "<>", "!=", "==", "=", ">", "<", "+", "-", "*", "/"};
	/**
	 * Parallel to OPERATORS: comparisons are 4, + and - are 5, * and / are 6. The word operators
	 * rank below all of them (or 1, and 2, not 3).
	 */
	private static final int[] PRIORITIES = {4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6};
	private static final String[][] WORD_OPERATORS = {{"or", "双目", "1"}, {"and", "双目", "2"}, {"not", "单目", "3"}};
	private static final String[][] FUNCTIONS = {{"IF", "三目"}, {"toStringArray", "四目"}};

	public static ID getID(String s, int pos) {
		// Past the end this gives an empty token with empty Content, the only token that consumes
		// nothing.
		if (pos >= s.length()) return new ID("", "", "", "", 0);
		char c = s.charAt(pos);
		String rest = s.substring(pos);
		if (Character.isWhitespace(c)) {
			int end = pos;
			while (end < s.length() && Character.isWhitespace(s.charAt(end))) end++;
			return new ID("忽略", s.substring(pos, end), "", "", 0);
		}
		if (c == '"' || c == '\'') {
			// There are no escapes: the string ends at the next quote of the same kind, so 'a"b'
			// is one string.
			int end = s.indexOf(c, pos + 1);
			if (end < 0) return unknown(rest);
			return new ID("操作数", s.substring(pos, end + 1), "String", s.substring(pos + 1, end), 0);
		}
		if (Character.isDigit(c)) {
			int end = digits(s, pos);
			// A dot belongs to the number only when a digit follows it. "1.5" is one token, while
			// "1." reads as "1" and leaves the dot.
			if (end + 1 < s.length() && s.charAt(end) == '.' && Character.isDigit(s.charAt(end + 1))) end = digits(s, end + 1);
			String number = s.substring(pos, end);
			return new ID("操作数", number, "Number", number, 0);
		}
		// Checked before the [Name] variable form, so "[[1,2]]" opens an array.
		if (rest.startsWith("[[")) return new ID("数组开始", "[[", "", "[[", 0);
		if (rest.startsWith("]]")) return new ID("数组结束", "]]", "", "]]", 0);
		if (c == '{') return new ID("数组开始", "{", "", "{", 0);
		if (c == '}') return new ID("数组结束", "}", "", "}", 0);
		if (c == '(') return new ID("左括号", "(", "", "(", 0);
		if (c == ')') return new ID("右括号", ")", "", ")", 0);
		if (c == ',') return new ID("分隔符", ",", "", ",", 0);
		if (c == '#') {
			int end = word(s, pos + 1);
			if (end > pos + 1) return new ID("变量", s.substring(pos, end), "#", s.substring(pos + 1, end), 0);
		}
		if (c == '[') {
			int end = word(s, pos + 1);
			if (end > pos + 1 && end < s.length() && s.charAt(end) == ']')
				return new ID("变量", s.substring(pos, end + 1), "[]", s.substring(pos + 1, end), 0);
		}
		if (rest.startsWith("${")) {
			// The name ends at the first "}". "${}" with nothing inside falls through and comes
			// back unknown.
			int end = s.indexOf('}', pos);
			if (end > pos + 2) return new ID("变量", s.substring(pos, end + 1), "${}", s.substring(pos + 2, end), 0);
		}
		// "!=" is left to the operator loop below.
		if (c == '!' && !rest.startsWith("!=")) {
			int open = pos + 1;
			while (open < s.length() && (isWordChar(s.charAt(open)) || s.charAt(open) == '.')) open++;
			// The whole call, arguments included, becomes one token, so its arguments are never
			// tokenized. A ")" inside quotes does not close it.
			int end = open < s.length() && s.charAt(open) == '(' ? closing(s, open) : -1;
			if (open > pos + 1 && end > 0) return new ID("外部函数", s.substring(pos, end + 1), "", s.substring(pos + 1, open), 0);
			return unknown(rest);
		}
		for (int i = 0; i < OPERATORS.length; i++) {
			if (rest.startsWith(OPERATORS[i])) return new ID("运算符", OPERATORS[i], "双目", OPERATORS[i], PRIORITIES[i]);
		}
		if (isWordChar(c)) {
			int end = word(s, pos);
			String name = s.substring(pos, end);
			// Functions match case-sensitively and only when "(" follows the name directly. Word
			// operators ignore case.
			if (end < s.length() && s.charAt(end) == '(') {
				for (String[] f : FUNCTIONS) {
					if (f[0].equals(name)) return new ID("函数", name + "(", f[1], name, 0);
				}
			}
			for (String[] op : WORD_OPERATORS) {
				if (op[0].equalsIgnoreCase(name)) return new ID("运算符", name, op[1], name, Integer.parseInt(op[2]));
			}
			// Any other bare word, such as F1 outside a call, is unknown.
			return unknown(name);
		}
		return unknown(String.valueOf(c));
	}

	private static ID unknown(String content) {
		return new ID("未知", content, "", "", 0);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static int word(String s, int pos) {
		while (pos < s.length() && isWordChar(s.charAt(pos))) pos++;
		return pos;
	}

	private static int digits(String s, int pos) {
		while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
		return pos;
	}

	/** Index of the ")" that closes the "(" at open, skipping quoted text; -1 if there is none. */
	private static int closing(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\'') {
				// An unclosed quote makes the whole call unreadable.
				i = s.indexOf(c, i + 1);
				if (i < 0) return -1;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
