/*
 * Checks the flow-script parser in one of two ways: by comparing the prefix text ASExpr.toString
 * gives for a script, or by reading the message of the IllegalArgumentException that parse throws
 * on a writing error. The helpers tree and error wrap those two outcomes.
 */
package com.velvora.biz.workflow.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.velvora.awe.AWEException;

/** The flow-script parser: ASTmpExpr over the AmarIDManager4ADE tokens, read through ASExpr. */
class ASExprTest {
	private static String tree(String script) {
		return ASExpr.parse(script).toString();
	}

	private static String error(String script) {
		return assertThrows(IllegalArgumentException.class, () -> ASExpr.parse(script)).getMessage();
	}

	@Test
	void operatorPriorityAndLeftGrouping() {
		// Worked case: * has priority 6, above 5 for + and -, and equal priorities group to the
		// left, so 1+2*3-4 reads (1+(2*3))-4.
		assertEquals("-(+(1,*(2,3)),4)", tree("1+2*3-4"));
		assertEquals("-(-(1,2),3)", tree("1-2-3"));
		assertEquals("*(+(1,2),3)", tree("(1+2)*3"));
		// Word operators rank below comparisons (or 1, and 2, not 3, comparisons 4), so each
		// comparison groups first and not takes the whole <> test.
		assertEquals("or(and(=(#A,1),>(#B,2)),not(<>(#C,3)))", tree("#A=1 and #B>2 or not #C<>3"));
	}

	@Test
	void unaryMinus() throws Exception {
		// A minus that opens the script before a number folds into one negative constant, not an
		// operator node.
		ASExpr minusTwo = ASExpr.parse("-2");
		assertTrue(minusTwo.isConst());
		assertEquals("-2", minusTwo.asAnything().stringValue());
		assertEquals("*(3,-2)", tree("3*-2"));
		assertEquals("-(1,2)", tree("1 - 2"));
		assertEquals("-(#A,1)", tree("#A-1"));
		assertTrue(error("-#A").contains("表达式书写错误1"));
	}

	@Test
	void arrays() throws Exception {
		ASExpr strings = ASExpr.parse("{\"申请\",\"结束\"}");
		assertTrue(strings.isConst());
		assertEquals("String[]", strings.asAnything().getType());
		assertEquals("{\"申请\",\"结束\"}", strings.toString());
		assertEquals("Number[]", ASExpr.parse("[[1,2,3]]").asAnything().getType());
		assertThrows(AWEException.class, () -> strings.asAnything().stringValue());
		assertEquals("+({\"x\"},{\"y\"})", tree("{\"x\"}+{\"y\"}"));
		assertTrue(error("{1,\"a\"}").contains("数组元素类型不一致"));
	}

	@Test
	void nestedIfAndFunctions() {
		ASExpr e = ASExpr.parse("IF(#PhaseOpinion1=\"Y\",\"02\",IF(#PhaseOpinion1=\"X\",\"01\",\"03\"))");
		assertTrue(e.isIf());
		assertTrue(e.getOperand(1).isConst());
		assertTrue(e.getOperand(2).isIf());
		assertNull(e.getOperand(3));
		assertEquals("=(#PhaseOpinion1,\"X\")", e.getOperand(2).getOperand(0).toString());
		assertEquals("IF(=(#A,\"Y\"),\"1\",\"2\")", tree("IF( #A = \"Y\" , \"1\" , \"2\" )"));
		assertEquals("toStringArray(\"#PhaseAction\",\",\",\" \",1)", tree("toStringArray(\"#PhaseAction\",\",\",\" \",1)"));
		// Function names match case-sensitively, so lowercase if falls through to an unknown
		// token.
		assertTrue(error("if(#A=1,2,3)").contains("表达式书写错误2"));
	}

	@Test
	void variablesAndExternalCalls() {
		assertEquals("IF(=([FinishedPhases],\"2000\"),>(${apply.amount},100),#UserID)",
				tree("IF([FinishedPhases]=\"2000\",${apply.amount}>100,#UserID)"));
		assertFalse(ASExpr.parse("#UserID").isConst());
		// The call scanner skips quoted text, so the ) inside "x)" does not end the second call.
		assertEquals("+(!审批流程.a(#ObjectNo),!审批流程.b(#ObjectNo,\"x)\"))",
				tree("!审批流程.a(#ObjectNo)+!审批流程.b(#ObjectNo,\"x)\")"));
		assertEquals("!审批流程.流程阶段承办人定位JBOQL(#ObjectType,#ObjectNo,F1,0010)",
				tree("!审批流程.流程阶段承办人定位JBOQL(#ObjectType,#ObjectNo,F1,0010)"));
	}

	@Test
	void unbalancedBrackets() {
		assertTrue(error("1+2)").contains("运算符与操作数数量不匹配"));
		assertTrue(error("IF(#A=\"Y\",\"1\",\"2\"))").contains("运算符与操作数数量不匹配"));
		assertTrue(error("\"a\"}").contains("运算符与操作数数量不匹配"));
		assertTrue(error("{\"a\",\"b\"").contains("表达式书写错误3"));
	}
}
