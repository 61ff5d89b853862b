package com.velvora.biz.workflow.util;

import com.velvora.amarscript.Any;
import com.velvora.amarscript.ID;
import com.velvora.awe.AWEException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed flow script: either a constant or an operator, function, variable or external-call node
 * of the tree ASTmpExpr builds.
 */
public class ASExpr {
	private final Any expr;

	private ASExpr(Any expr) {
		this.expr = expr;
	}

	/**
	 * Parses a script; null or "" gives the constant "". A writing error is thrown unchecked,
	 * keeping ASTmpExpr's message.
	 */
	public static ASExpr parse(String script) {
		// Runtime errors pass through unchanged; only checked ones are wrapped, and the message is
		// kept so callers can match on its text, as ASExprTest does.
		try {
			return new ASExpr(ASTmpExpr.parse(script));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private ASTmpExpr node() {
		// A folded ASTmpExpr counts as a constant. So does any other Any, such as an element of an
		// array constant.
		return expr instanceof ASTmpExpr && !((ASTmpExpr) expr).isConstExpr() ? (ASTmpExpr) expr : null;
	}

	public boolean isConst() {
		return node() == null;
	}

	/** An IF(condition, then, else) function node. */
	public boolean isIf() {
		ASTmpExpr node = node();
		return node != null && "函数".equals(node.opID.Name) && "IF".equals(node.opID.Value);
	}

	/** The i-th (0-based) operand, or null if there is none. */
	public ASExpr getOperand(int i) {
		ASTmpExpr node = node();
		if (node == null || i < 0 || i >= node.operandList.size()) return null;
		return new ASExpr(node.operandList.get(i));
	}

	public Any asAnything() throws AWEException {
		if (node() != null) throw new AWEException("表达式不是常量:" + this);
		// A folded node yields its constOfme value. A bare Any, as getElements builds, is its own
		// value.
		return expr instanceof ASTmpExpr ? ((ASTmpExpr) expr).constOfme : expr;
	}

	/** The tree in prefix form, e.g. IF(=(#A,"Y"),"1","2"); variables and calls as written. */
	public String toString() {
		ASTmpExpr node = node();
		if (node == null) return String.valueOf(expr instanceof ASTmpExpr ? ((ASTmpExpr) expr).constOfme : expr);
		// Variables and external calls are leaves and print as written. A function prints Value()
		// even when it has no operands.
		if (node.operandList.isEmpty() && !"函数".equals(node.opID.Name)) return node.opID.Content;
		StringBuilder sb = new StringBuilder(node.opID.Value).append("(");
		for (int i = 0; i < node.operandList.size(); i++) sb.append(i > 0 ? "," : "").append(getOperand(i));
		return sb.append(")").toString();
	}

	/** The token of an operator, function, variable or external-call node; null for a constant. */
	public ID getID() {
		ASTmpExpr node = node();
		return node == null ? null : node.opID;
	}

	public int getOperandCount() {
		ASTmpExpr node = node();
		return node == null ? 0 : node.operandList.size();
	}

	/** The elements of an array constant ({a,b}), each as an expression; null when not an array. */
	public List<ASExpr> getElements() throws AWEException {
		// isConst is checked first, so asAnything never throws here for an operator node.
		if (!isConst() || !asAnything().getType().endsWith("[]")) return null;
		List<ASExpr> list = new ArrayList<ASExpr>();
		// The array value is read as a List whose elements must each be an Any.
		for (Object o : (List<?>) asAnything().getValue()) list.add(new ASExpr((Any) o));
		return list;
	}
}
