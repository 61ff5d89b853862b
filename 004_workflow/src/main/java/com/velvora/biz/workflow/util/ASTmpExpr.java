/*
 * Turns an expression string into a tree of ASTmpExpr nodes using two stacks and operator
 * precedence. parse reads tokens from AmarIDManager4ADE.getID and pushes operands onto one stack.
 * Operators, brackets, function heads, array starts and separators go onto a second stack.
 * Whenever a token must be reduced, getASOperator pops as many operands as that token's Attribute
 * calls for, wraps them with the token in a new node, and parse pushes that node back as an
 * operand. At the end every remaining operator is reduced, and exactly one operand must be left,
 * which becomes the result.
 */
package com.velvora.biz.workflow.util;

import com.velvora.amarscript.Any;
import com.velvora.amarscript.CannotFindContextVariableException;
import com.velvora.amarscript.ID;
import com.velvora.are.ARE;
import com.velvora.awe.AWEException;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * A node is either a constant leaf, with constOfme set, or a token node, with opID set and its
 * operands in operandList; super(null) gives the node no value of its own.
 */
class ASTmpExpr extends Any{
	Any constOfme;
	ID opID;
	/**
	 * Operands are stored in source order, first operand first, although getASOperator pops them
	 * in reverse.
	 */
	List<Any> operandList = new ArrayList<Any>();
	
	private ASTmpExpr(ID operator, Any... operand){
		super(null);
		this.opID=operator;
		for(Any any:operand){
			operandList.add(any);
		}
	}
	
	ASTmpExpr(Any con){
		super(null);
		constOfme = con;
	}
	public String toString(){
		return "N:"+opID.Name+"C:"+opID.Content+"参数："+operandList;
	}
	/**
	 * True only when constOfme is non-null; the empty-input result counts as constant because it
	 * wraps an empty-string Any.
	 */
	public boolean isConstExpr(){
		if(constOfme != null)
			return true;
		return false;
	}
	
	//根据运算符，弹出指定个数个操作数，然后生成新的语法树
	private static Any getASOperator(Stack<Any> stackOperand,ID idOperator) throws Exception{
		Any anyOperand1,anyOperand2,anyOperand3,anyOperand4;
		ASTmpExpr result;
		// Operands are popped last-first and passed first-first, so for "a+b" with a binary '+', b
		// is popped, then a, giving node(+, a, b).
		if (idOperator.Attribute.equalsIgnoreCase("四目")) {
			anyOperand4 = popOperand(stackOperand);
			anyOperand3 = popOperand(stackOperand);
			anyOperand2 = popOperand(stackOperand);
			anyOperand1 = popOperand(stackOperand);
			result = new ASTmpExpr(idOperator, anyOperand1, anyOperand2, anyOperand3, anyOperand4);
			return result;
		}else if (idOperator.Attribute.equalsIgnoreCase("三目")) {
			anyOperand3 = popOperand(stackOperand);
			anyOperand2 = popOperand(stackOperand);
			anyOperand1 = popOperand(stackOperand);
			result = new ASTmpExpr(idOperator, anyOperand1, anyOperand2, anyOperand3);
			return result;
		}else if (idOperator.Attribute.equalsIgnoreCase("双目")) {
			anyOperand2 = popOperand(stackOperand);
			anyOperand1 = popOperand(stackOperand);
			result = new ASTmpExpr(idOperator, anyOperand1, anyOperand2);
			return result;
		}else if (idOperator.Attribute.equalsIgnoreCase("单目")) {
			anyOperand1 = popOperand(stackOperand);
			result = new ASTmpExpr(idOperator, anyOperand1);
			return result;
		}else{
			//不含操作数情况
			anyOperand1 = popOperand(stackOperand);
			// For any other Attribute no node is made: the top operand is popped and returned, and
			// since every caller pushes the result back, the operand stack is left as it was.
			return anyOperand1;
		}
	}
	private static Any popOperand(Stack<Any> stackOperand) throws Exception{
		return stackOperand.pop();
	}
	//解析语句表达式为ASTmpExpr
	public static ASTmpExpr parse(String sExpression) throws Exception{
		// Null or empty input yields a constant leaf instead of scanning.
		if (sExpression == null || sExpression.equals("")){
			return new ASTmpExpr(new Any(""));
		}
		int iScanPos = 0;// 扫描位置
		int iExpressionLen = 0;// 表达式长度
		Any anyOperandPush = null;// 压入操作数栈的数据
		Any anyOperateResult = new Any(0);

		// 操作数栈
		Stack<Any> StackOperand = new Stack<Any>();
		// 运算符栈
		Stack<ID> StackOperator = new Stack<ID>();
		// 当前ID
		ID idCurrent;
		// 上个ID
		ID idLast = new ID("开始", "", "", "", 0);
		// 下个ID
		ID idNext;

		iScanPos = 0;
		iExpressionLen = sExpression.length();
		try {
			// idLast starts as a start token, so a '-' at position 0 is read as a sign rather than
			// a subtraction.
			while (iScanPos < iExpressionLen) {
				// 得到当前扫描位置的ID
				idCurrent = AmarIDManager4ADE.getID(sExpression, iScanPos);

				// 处理（1）................................
				// 当前字符为 操作数
				if (idCurrent.Name.equalsIgnoreCase("操作数")) {
					// 直接压入操作数栈StackOperand
					anyOperandPush = new Any(idCurrent.Attribute,
							idCurrent.Value);
					StackOperand.push(anyOperandPush);
				} else if (idCurrent.Name.equalsIgnoreCase("运算符")) {
					// 处理（2）................................
					// 当前字符为 运算符
					if (idCurrent.Content.equalsIgnoreCase("-")
							&& (!idLast.Name.equalsIgnoreCase("操作数"))
							&& (!idLast.Name.equalsIgnoreCase("右括号"))
							&& (!idLast.Name.equalsIgnoreCase("数组结束"))
							&& (!idLast.Name.equalsIgnoreCase("外部函数"))
							&& (!idLast.Name.equalsIgnoreCase("变量"))) {
						// 取得减号后面的字符，如果是数字加上负号直接压入，否则抛出异常
						idNext = AmarIDManager4ADE.getID(sExpression,
								iScanPos + 1);
						// A '-' not preceded by something that ends a value is a sign; for "3*-2"
						// the next token 2 becomes -2 and is pushed as one operand, while "-x" or
						// "-(" is rejected.
						if (idNext.Attribute.equalsIgnoreCase("Number")) {
							idNext.Content = "-" + idNext.Content;
							idNext.Value = "-" + idNext.Value;
							// Swapping in the prefixed token makes the scan step at the end
							// advance by the length of "-2", covering both the sign and the
							// digits.
							idCurrent = idNext;
							anyOperandPush = new Any(idCurrent.Attribute,
									idCurrent.Value);
							StackOperand.push(anyOperandPush);
						} else {
							throw new AWEException(
									"Expression:表达式书写错误1"
											+ sExpression);
						}
					} else {
						// 如果是其它运算符(非减号)
						if (StackOperator.empty()) {
							// 如果运算符栈为空，直接压入运算符栈
							StackOperator.push(idCurrent);
						} else {
							// 如果运算符栈不空，检查当前运算符优先级是否比上一次比取得的优先级高
							idLast = StackOperator.lastElement();
							// Reducing while the current Order is not higher makes equal
							// priorities group left to right: in "a-b+c", reaching '+' reduces '-'
							// first, giving (a-b)+c.
							if (idCurrent.Order <= idLast.Order) {
								// 当当前运算符优先级不高于前一优先级时，弹出前一运算符，进行相应运算，计算结果再压入操作数栈
								do {
									// 弹出前一运算符
									idLast = StackOperator.pop(); // 前一运算符
									anyOperateResult = getASOperator(
											StackOperand, idLast);
									// 将结果作为新的操作数压入操作数栈
									StackOperand.push(anyOperateResult);
									if (!(StackOperator.empty())) {
										// 运算符栈不为空，取得前一优先级
										idLast = StackOperator.lastElement();
									} else {
										// 运算符栈为空
										break;
									}
								} while ((idCurrent.Order <= idLast.Order)
										&& (!StackOperator.empty())); 
								// 将当前运算符压入栈
								StackOperator.push(idCurrent);
							} else {
								// 当当前运算符优先级高于前一优先级时，将当前运算符压入运算符栈
								StackOperator.push(idCurrent);
							}
						}
					}
				} else if (idCurrent.Name.equalsIgnoreCase("左括号")
						|| idCurrent.Name.equalsIgnoreCase("函数")) {
					// 处理（3）................................
					// 当前字符为 左括号或函数
					// 直接压入运算符栈,不改变级别
					StackOperator.push(idCurrent);
				} else if (idCurrent.Name.equalsIgnoreCase("右括号")) {
					// 处理（4）................................
					// 当前字符为 右括号
					// 弹出操作符，进行运算直到弹出左括号,运算结果压入操作数栈StackOperand
					do {
						// Reduces until an opening bracket or function token is popped; that token
						// also goes through getASOperator, so a function collects its operands by
						// its Attribute. A missing opener empties the stack and is reported as a
						// mismatch.
						idLast = StackOperator.pop();
						anyOperateResult = getASOperator(StackOperand, idLast);
						// 将结果作为新的操作数压入操作数栈
						StackOperand.push(anyOperateResult);
					} while (!(idLast.Name.equalsIgnoreCase("左括号")
							|| idLast.Name.equalsIgnoreCase("函数")));
				} else if (idCurrent.Name.equalsIgnoreCase("数组开始")) {
					// 处理（5）................................
					// 当前字符为 数组开始符号“[[
					// 直接压入运算符栈
					StackOperator.push(idCurrent);
				} else if (idCurrent.Name.equalsIgnoreCase("数组结束")) {
					// 处理（6）................................
					// 当前字符为 数组结束“]]
					// 弹出运算符，如果有运算弹出，运算完成后继续取操作数，直到弹出数组开始符号“[[
					// 合成新的数组
					String sOperandType = "";
					Any anyOperand;
					Vector<Any> vOperandList = new Vector<Any>();// 数组元素列表
					do {
						// Each popped separator or array start claims one element from the operand
						// stack, while popped operators are reduced first so each element is
						// complete.
						idLast = StackOperator.pop();// 前一运算符
						if (idLast.Name.equalsIgnoreCase("运算符")) {
							// 如果上一运算符是运算符不是操作数
							anyOperateResult = getASOperator(StackOperand, idLast);
							// 将结果作为新的操作数压入操作数栈
							StackOperand.push(anyOperateResult);
						} else {
							// 分隔符或数组开始符，各对应一个数组元素
							anyOperand = popOperand(StackOperand);
							// The first element's type fixes the array type; any element of
							// another type aborts the parse.
							if (sOperandType.equals("")) {
								sOperandType = anyOperand.getType();
							} else if (!sOperandType
									.equals(anyOperand.getType())) {
								throw new AWEException(
										"Expression:表达式中数组元素类型不一致"
												+ sExpression);
							}
							// Elements come off the stack last-first, so inserting at index 0
							// restores source order.
							vOperandList.insertElementAt(anyOperand, 0);
						}
					} while (!(idLast.Name.equalsIgnoreCase("数组开始")));
					
					// 生成数组操作数
					if (vOperandList.size() > 0) {
						// The array's type is the shared element type with "[]" appended.
						anyOperateResult = new Any(sOperandType + "[]",
								vOperandList);
					} else {
						anyOperateResult = new Any("Null", "");
					}
					StackOperand.push(anyOperateResult);

				} else if (idCurrent.Name.equalsIgnoreCase("分隔符")) {
					// 处理（7）................................
					// 当前字符为 分隔符
					// 将运算符弹出栈生成抽象语法树，并压入操作数栈，直到遇到函数、数组开始符或分隔符时停止，然后把取得的分隔符压入栈
					// 获得当前运算符栈顶
					idLast = StackOperator.lastElement();
					// Reduces the finished argument or element until a function, array start or
					// earlier separator is on top, so that argument sits alone on top of the
					// operand stack before this separator is pushed.
					while (!(idLast.Name.equalsIgnoreCase("函数")
							|| idLast.Name.equalsIgnoreCase("数组开始")
							|| idLast.Name.equalsIgnoreCase("分隔符"))) {
						// 如果不是函数、数组开始或分隔符 就一直循环
						idLast = StackOperator.pop();
						anyOperateResult = getASOperator(StackOperand, idLast);
						// 将结果作为新的操作数压入操作数栈
						StackOperand.push(anyOperateResult);
						// 取得当前运算符栈栈顶
						idLast = StackOperator.lastElement();
					} 
					//上一个循环结束后，一个表达式生成的语法树已经在操作栈顶
					// 压入分隔符
					StackOperator.push(idCurrent);
				} else if (idCurrent.Name.equalsIgnoreCase("外部函数")
								  || idCurrent.Name.equalsIgnoreCase("变量")) {
					// 处理（8）................................
					// 当前字符为 外部函数或变量
					// 将外部函数生成抽象语法树，ASTmpExpr 压入操作数栈StackOperand

					ASTmpExpr anyTmp = new ASTmpExpr(idCurrent);

					// Variables and external functions become leaf nodes holding their token; no
					// value is looked up here.
					StackOperand.push(anyTmp);
				} else if (idCurrent.Name.equalsIgnoreCase("忽略")) {
					// Skipping the idLast update keeps sign detection for '-' tied to the previous
					// meaningful token.
					iScanPos = iScanPos + idCurrent.Content.length();
					continue;
				} else {
					throw new AWEException(
							"表达式书写错误2（无法识别关键字类型）请检查：<br>1.表达式中的字符串是否添加了单引号。<br>2.函数是否大小写及拼写正确。<br><br>表达式：<br>"+sExpression);
				}

				iScanPos = iScanPos + idCurrent.Content.length();// 扫描位置后移
				idLast = idCurrent;// 当前ID变为前一ID
			}

			// 表达式扫描结束后，依次弹出剩余运算符进行运算
			while (!(StackOperator.empty())) {
				// 运算直到运算符栈为空
				idLast = StackOperator.pop();// 前一运算符
				anyOperateResult = getASOperator(StackOperand, idLast);
				// 结果作为新的操作数压入操作数栈
				StackOperand.push(anyOperateResult);
			}

			if (!(StackOperand.size() == 1)) {
				// 操作数栈中不是恰好一个操作数
				throw new AWEException(
						"表达式书写错误3<br>表达式：<br>"+sExpression);
			} else {
				// 对操作数栈操作，从栈内取出操作数
				anyOperandPush = popOperand(StackOperand);
			}

		}catch (EmptyStackException e) {
			// Too few operands for some operator surfaces here as an empty-stack pop and is
			// reported as a count mismatch.
			throw new AWEException("Expression:表达式中运算符与操作数数量不匹配"
					+ sExpression);
		} catch (CannotFindContextVariableException e) {
			// Both caught parse errors are logged and then rethrown unchanged to the caller.
			ARE.getLog(ASExpr.class).error("=============替换环境变量时发生错误:", e);
			throw e;
		} catch (AWEException e) {
			ARE.getLog(ASExpr.class).error("=============解析表达式时发生错误(AmarScript.java)。", e);
			throw e;
		}
		
		// A reduced tree is returned as is; a lone constant operand is wrapped as a constant leaf.
		if(anyOperandPush instanceof ASTmpExpr){
			return (ASTmpExpr)anyOperandPush;
		}else{
			return new ASTmpExpr(anyOperandPush);
		}
	}
}
