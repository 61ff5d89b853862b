/*
 * Loads one phase definition row and evaluates its scripts. executeScript picks a script column by
 * name, parses it with ASExpr and hands the tree to eval. eval walks the tree recursively.
 * Constants come from the map the caller passes. ${alias.attr} variables run the phase's context
 * queries. !Class.Method calls look up CLASS_METHOD and either invoke a static Java method or run
 * a bound query. Every lookup uses the transaction given at construction.
 */
package com.velvora.biz.workflow;

import com.velvora.amarscript.Any;
import com.velvora.amarscript.ID;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.biz.workflow.util.ASExpr;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One FLOW_MODEL row (a phase of a flow) and the evaluator of its scripts. A script is parsed with
 * ASExpr and its tree evaluated against the constants a FlowTask supplies (#Name), the phase's
 * context objects (${alias.attr}) and CLASS_METHOD calls (!Class.Method(args)).
 */
public class FlowPhase {
	public String FlowNo;
	public String PhaseNo;
	public String PhaseName;
	public String PhaseType;
	public String NodeType;
	public String InitScript;
	public String PreScript;
	public String ChoiceScript;
	public String ActionScript;
	public String PostScript;
	public String ContinueCondition;
	public String Attribute1;
	public String Attribute2;
	public String Attribute3;
	public String FlowPhaseContext;

	private static final Pattern CONSTANT = Pattern.compile("#(\\w+)");
	/**
	 * Used by contextAttribute and call, so script lookups run in the same transaction as the
	 * caller's own reads and writes.
	 */
	private final JBOTransaction tx;

	public FlowPhase(String flowNo, String phaseNo, JBOTransaction tx) throws Exception {
		this.tx = tx;
		BizObject bo = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_MODEL")
				.createQuery("select * from O where FlowNo=:FlowNo and PhaseNo=:PhaseNo")
				.setParameter("FlowNo", flowNo).setParameter("PhaseNo", phaseNo).getSingleResult(false);
		// The message joins both keys with a dash, so phase 0010 of flow F01 reports "F01-0010".
		if (bo == null) throw new FlowException(FlowException.S0003_FLOW_PHASE_NOT_EXISTS, flowNo + "-" + phaseNo);
		FlowNo = flowNo;
		PhaseNo = phaseNo;
		PhaseName = get(bo, "PhaseName");
		PhaseType = get(bo, "PhaseType");
		NodeType = get(bo, "NodeType");
		InitScript = get(bo, "InitScript");
		PreScript = get(bo, "PreScript");
		ChoiceScript = get(bo, "ChoiceScript");
		ActionScript = get(bo, "ActionScript");
		PostScript = get(bo, "PostScript");
		ContinueCondition = get(bo, "ContinueCondition");
		Attribute1 = get(bo, "Attribute1");
		Attribute2 = get(bo, "Attribute2");
		Attribute3 = get(bo, "Attribute3");
		FlowPhaseContext = get(bo, "FlowPhaseContext");
		// Only PhaseName gets a default; every other field may stay null.
		if (PhaseName == null) PhaseName = "";
	}

	/**
	 * Returns null when the row has no such attribute, so callers must allow null.
	 */
	static String get(BizObject bo, String name) throws Exception {
		return bo.getAttribute(name) == null ? null : bo.getAttribute(name).getString();
	}

	/** The node type in upper case, "" when blank. */
	String type() {
		return NodeType == null ? "" : NodeType.trim().toUpperCase();
	}

	/**
	 * Evaluates the script held in the column scriptName. Scalars come back as String ("" for a
	 * blank script), arrays as String[].
	 */
	public Object executeScript(String scriptName, Map<String, String> constants) throws Exception {
		String script;
		// Matching is case-insensitive, so "PostScript" and "postscript" pick the same column;
		// unknown names fail with S0005.
		switch (scriptName.toLowerCase()) {
			case "initscript": script = InitScript; break;
			case "prescript": script = PreScript; break;
			case "choicescript": script = ChoiceScript; break;
			case "actionscript": script = ActionScript; break;
			case "postscript": script = PostScript; break;
			case "continuecondition": script = ContinueCondition; break;
			default: throw new FlowException(FlowException.S0005_FLOW_SCRIPTTYPE_NOT_EXISTS, scriptName);
		}
		// A blank script returns "" without parsing; executeScriptArray turns that into an empty
		// array.
		if (StringX.isSpace(script)) return "";
		ASExpr tree;
		try {
			tree = ASExpr.parse(script.trim());
		} catch (RuntimeException e) {
			throw new FlowException(FlowException.S0006_FLOW_SCRIPTTYPE_DEFINE_ERROR, e, scriptName + ":" + script);
		}
		Object r = eval(tree, constants);
		// List elements are already Strings. Scalars go through str, so Boolean true becomes
		// "true" and a BigDecimal prints in plain notation.
		return r instanceof List ? ((List<?>) r).toArray(new String[0]) : str(r);
	}

	/** The script's result as a list: an array as is, a blank scalar as no entry, else one entry. */
	public String[] executeScriptArray(String scriptName, Map<String, String> constants) throws Exception {
		Object r = executeScript(scriptName, constants);
		// executeScript returns either String[] or String, so the cast holds.
		if (r instanceof String[]) return (String[]) r;
		return StringX.isSpace((String) r) ? new String[0] : new String[]{(String) r};
	}

	private Object eval(ASExpr e, Map<String, String> c) throws Exception {
		// Array constants evaluate each element and flatten lists: ["a","#ObjectNo"] with
		// ObjectNo=B1 gives [a, B1]. Null gives "", Number gives BigDecimal, and other constants
		// are strings with #Name substituted.
		if (e.isConst()) {
			Any a = e.asAnything();
			String type = a.getType();
			if (type.endsWith("[]")) {
				List<String> list = new ArrayList<String>();
				for (ASExpr el : e.getElements()) addAll(list, eval(el, c));
				return list;
			}
			if ("Null".equals(type)) return "";
			String v = a.stringValue();
			return "Number".equals(type) ? new BigDecimal(v) : substitute(v, c);
		}
		ID id = e.getID();
		String op = id.Value == null ? "" : id.Value.trim();
		if ("变量".equals(id.Name)) return variable(id.Content.trim(), c);
		if ("外部函数".equals(id.Name)) return call(id.Content.trim(), c);
		// Only the chosen branch is evaluated, so a call in the other branch never runs. For
		// example, IF(#PhaseOpinion1=="agree","0020","0030").
		if ("函数".equals(id.Name) && "IF".equals(op)) {
			return eval(e.getOperand(truth(eval(e.getOperand(0), c)) ? 1 : 2), c);
		}
		// The fourth operand must parse as a number, or NumberFormatException is thrown.
		if ("函数".equals(id.Name) && "toStringArray".equals(op)) {
			return toStringArray(str(eval(e.getOperand(0), c)), str(eval(e.getOperand(1), c)),
					str(eval(e.getOperand(2), c)), new BigDecimal(str(eval(e.getOperand(3), c))).intValue());
		}
		// Both operands are evaluated before the operator is looked at, so "and" and "or" run
		// calls on both sides. With a single operand, b stays null and "-" negates.
		Object a = e.getOperandCount() > 0 ? eval(e.getOperand(0), c) : null;
		Object b = e.getOperandCount() > 1 ? eval(e.getOperand(1), c) : null;
		switch (op.toLowerCase()) {
			// Comparison is numeric when either side is a BigDecimal and both parse, so 1 == "1.0"
			// is true; otherwise the strings are compared.
			case "=": case "==": return equal(a, b);
			case "<>": case "!=": return !equal(a, b);
			// Comparison is numeric whenever both sides parse, even as strings: "10" > "9" is
			// true. Otherwise String.compareTo decides.
			case ">": return compare(a, b) > 0;
			case "<": return compare(a, b) < 0;
			case ">=": return compare(a, b) >= 0;
			case "<=": return compare(a, b) <= 0;
			case "and": return truth(a) && truth(b);
			case "or": return truth(a) || truth(b);
			case "not": return !truth(a);
			case "+":
				// Lists concatenate; blank scalars are dropped by addAll. Two numbers add, and
				// anything else joins as text: "A" + 1 gives "A1".
				if (a instanceof List || b instanceof List) {
					List<String> list = new ArrayList<String>();
					addAll(list, a);
					addAll(list, b);
					return list;
				}
				if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).add((BigDecimal) b);
				return str(a) + str(b);
			case "-": return b == null ? number(a).negate() : number(a).subtract(number(b));
			case "*": return number(a).multiply(number(b));
			// Keeps 10 decimal places, rounded half-up, then strips trailing zeros: 1/3 gives
			// 0.3333333333 and 6/3 gives 2. Dividing by zero throws ArithmeticException.
			case "/": return number(a).divide(number(b), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			default: throw new FlowException(FlowException.S0006_FLOW_SCRIPTTYPE_DEFINE_ERROR, "unknown operator " + id.Content);
		}
	}

	/** #Name inside a quoted string is replaced by the constant's value when the name is known. */
	private static String substitute(String s, Map<String, String> c) {
		// An unknown name stays as written, so "#Foo" survives when Foo is not in the map; a known
		// name mapped to null becomes "".
		if (s.indexOf('#') < 0) return s;
		Matcher m = CONSTANT.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = c.containsKey(m.group(1)) ? c.get(m.group(1)) : m.group();
			// quoteReplacement keeps any $ or \ in the value literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		return m.appendTail(sb).toString();
	}

	private Object variable(String text, Map<String, String> c) throws Exception {
		// The reference splits at its last dot: ${a.b.c} gives alias "a.b" and attribute "c".
		if (text.startsWith("${")) {
			String ref = text.substring(2, text.length() - 1).trim();
			int dot = ref.lastIndexOf('.');
			return contextAttribute(ref.substring(0, dot), ref.substring(dot + 1), c);
		}
		// The [Name] form strips the brackets; any other form drops its first character. A missing
		// constant evaluates to "".
		String name = text.startsWith("[") ? text.substring(1, text.length() - 1) : text.substring(1);
		String v = c.get(name.trim());
		return v == null ? "" : v;
	}

	/** Attribute attr of the context object alias, loaded by its FlowPhaseContext Query for this task. */
	private String contextAttribute(String alias, String attr, Map<String, String> c) throws Exception {
		// FlowPhaseContext is a JSON array of entries with Name, MainClass and Query. The first
		// entry whose Name equals alias is used. Its #Name markers become :Name parameters bound
		// from the constants. When no entry matches, evaluation fails with S0006.
		Json list = StringX.isSpace(FlowPhaseContext) ? null : JsonDecoder.decode(FlowPhaseContext);
		for (int i = 0; list != null && i < list.size(); i++) {
			Json o = list.getJson(i);
			if (!alias.equals(o.getString("Name"))) continue;
			BizObject bo = bind(JBOFactory.getBizObjectManager(tx, o.getString("MainClass"))
					.createQuery(o.getString("Query").replaceAll("#(\\w+)", ":$1")), o.getString("Query"), c, null)
					.getSingleResult(false);
			return bo == null || bo.getAttribute(attr) == null ? "" : bo.getAttribute(attr).getString();
		}
		throw new FlowException(FlowException.S0006_FLOW_SCRIPTTYPE_DEFINE_ERROR, "${" + alias + "." + attr + "}");
	}

	/** Binds every :Name or #Name of the query text, from args when given, else from the constants. */
	private static BizObjectQuery bind(BizObjectQuery q, String text, Map<String, String> c, Map<String, String> args) throws Exception {
		// A name found neither in args nor in the constants is bound to null.
		Matcher m = Pattern.compile("[:#](\\w+)").matcher(text);
		while (m.find()) {
			String n = m.group(1);
			q.setParameter(n, args != null && args.containsKey(n) ? args.get(n) : c.get(n));
		}
		return q;
	}

	/**
	 * !Class.Method(arg,...): the CLASS_METHOD row names the body. MethodType JBOQL: MethodCode is
	 * "objectClass query", run with the parameters named by MethodArgs bound to the arguments
	 * (ReturnType String[] gives the first column of every row, otherwise of the first row). MethodType
	 * Java: MethodCode is "package.Class.staticMethod", called with the arguments as Strings.
	 */
	private Object call(String text, Map<String, String> c) throws Exception {
		// The leading character is skipped. The first dot separates class from method, and the
		// first "(" starts the arguments.
		int dot = text.indexOf('.'), open = text.indexOf('(');
		String cls = text.substring(1, dot).trim(), method = text.substring(dot + 1, open).trim();
		List<String> args = new ArrayList<String>();
		for (String arg : splitArgs(text.substring(open + 1, text.lastIndexOf(')')))) {
			arg = arg.trim();
			// "#Name" takes the constant or "". Quoted text loses its quotes and gets #Name
			// substitution. Anything else, such as 5, is passed as its raw text, and nested calls
			// are not evaluated.
			if (arg.startsWith("#")) arg = c.containsKey(arg.substring(1)) ? c.get(arg.substring(1)) : "";
			else if (arg.startsWith("\"") || arg.startsWith("'")) arg = substitute(arg.substring(1, arg.length() - 1), c);
			args.add(arg);
		}
		BizObject m = JBOFactory.getBizObjectManager(tx, "jbo.sys.CLASS_METHOD")
				.createQuery("select MethodType,ReturnType,MethodArgs,MethodCode from O where ClassName=:ClassName and MethodName=:MethodName")
				.setParameter("ClassName", cls).setParameter("MethodName", method).getSingleResult(false);
		if (m == null) throw new FlowException(FlowException.S0005_FLOW_SCRIPTTYPE_NOT_EXISTS, cls + "." + method);
		String type = get(m, "MethodType"), code = get(m, "MethodCode").trim();
		if ("Java".equalsIgnoreCase(type)) {
			int last = code.lastIndexOf('.');
			Class<?>[] types = new Class<?>[args.size()];
			Arrays.fill(types, String.class);
			// Needs a public static method with exactly as many String parameters as there are
			// arguments; invoke gets null as the target.
			Method jm = Class.forName(code.substring(0, last)).getMethod(code.substring(last + 1), types);
			Object r = jm.invoke(null, args.toArray());
			// Boolean stays Boolean for truth(); String[] becomes a list; null becomes "".
			return r instanceof String[] ? new ArrayList<String>(Arrays.asList((String[]) r)) : r == null ? "" : r instanceof Boolean ? r : r.toString();
		}
		if (!"JBOQL".equalsIgnoreCase(type)) throw new FlowException(FlowException.S0006_FLOW_SCRIPTTYPE_DEFINE_ERROR, cls + "." + method + ":" + type);
		Map<String, String> named = new HashMap<String, String>();
		// An entry such as "String objectNo" binds its last word to the argument at the same
		// position; surplus arguments or declarations are ignored.
		String[] declared = StringX.isSpace(get(m, "MethodArgs")) ? new String[0] : get(m, "MethodArgs").split(",");
		for (int i = 0; i < declared.length && i < args.size(); i++) {
			String[] words = declared[i].trim().split("\\s+");
			named.put(words[words.length - 1], args.get(i));
		}
		// Class name before the first space, JBOQL after it. Quoted literals are removed before
		// markers are searched, so a colon inside a string is not bound.
		int sp = code.indexOf(' ');
		String jql = code.substring(sp + 1);
		List<BizObject> rows = bind(JBOFactory.getBizObjectManager(tx, code.substring(0, sp)).createQuery(jql),
				jql.replaceAll("'[^']*'", ""), c, named).getResultList(false);
		List<String> values = new ArrayList<String>();
		// Only the first column of each row is read.
		for (BizObject row : rows) values.add(row.getAttribute(0).getString());
		if ("String[]".equals(get(m, "ReturnType"))) return values;
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}

	/** Splits call arguments on commas outside quotes and brackets. */
	private static List<String> splitArgs(String s) {
		List<String> list = new ArrayList<String>();
		int depth = 0, from = 0;
		char quote = 0;
		// "'a,b',f(x,y),#C" splits into three parts. A trailing comma adds an empty last argument,
		// and blank input gives none.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (quote != 0) { if (ch == quote) quote = 0; }
			else if (ch == '"' || ch == '\'') quote = ch;
			else if (ch == '(') depth++;
			else if (ch == ')') depth--;
			else if (ch == ',' && depth == 0) { list.add(s.substring(from, i)); from = i + 1; }
		}
		if (!s.trim().isEmpty()) list.add(s.substring(from));
		return list;
	}

	/** Splits text into items, each item into fields, and keeps field n (counted from 1) of every item. */
	private static List<String> toStringArray(String text, String itemSep, String fieldSep, int n) {
		List<String> list = new ArrayList<String>();
		// Blank fieldSep splits on whitespace: "1 A;2 B" with ";" and n=2 gives [A, B]. Items with
		// fewer than n fields are skipped.
		for (String item : text.split(Pattern.quote(itemSep))) {
			if (item.trim().isEmpty()) continue;
			String[] fields = item.trim().split(fieldSep.trim().isEmpty() ? "\\s+" : Pattern.quote(fieldSep));
			if (n >= 1 && n <= fields.length) list.add(fields[n - 1].trim());
		}
		return list;
	}

	private static void addAll(List<String> list, Object v) {
		// List elements are added even when empty; a scalar is skipped when null or "".
		if (v instanceof List) for (Object o : (List<?>) v) list.add(str(o));
		else if (v != null && !(v instanceof String && ((String) v).isEmpty())) list.add(str(v));
	}

	static String str(Object v) {
		if (v == null) return "";
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		// A list used as text reads as its comma-joined elements, e.g. "a,b".
		if (v instanceof List) return String.join(",", (List<String>) v);
		return v.toString();
	}

	private static boolean truth(Object v) {
		// Only Boolean true or the text "true" in any case counts as true; "1" or "yes" is false.
		return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(str(v).trim());
	}

	private static BigDecimal number(Object v) {
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(str(v).trim());
	}

	/**
	 * Any text BigDecimal cannot parse, "" included, is not numeric.
	 */
	private static boolean numeric(Object v) {
		try {
			number(v);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean equal(Object a, Object b) {
		if ((a instanceof BigDecimal || b instanceof BigDecimal) && numeric(a) && numeric(b)) return number(a).compareTo(number(b)) == 0;
		return str(a).equals(str(b));
	}

	private static int compare(Object a, Object b) {
		if (numeric(a) && numeric(b)) return number(a).compareTo(number(b));
		return str(a).compareTo(str(b));
	}
}
