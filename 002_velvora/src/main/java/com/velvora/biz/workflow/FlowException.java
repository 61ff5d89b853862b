package com.velvora.biz.workflow;

import com.velvora.are.A3Exception;

/**
 * 流程引擎异常类
 */
public class FlowException extends A3Exception
{
	private static final long serialVersionUID = 1L;
	
	// 配置类错误----------------------------------------------------------------------------------------- 从1开始编号
	
	/**
	 * 流程定义错误：找不到相应的流程定义（ID=）
	 */
	public static final int S0001_FLOW_MODEL_NOT_EXISTS = 1;
	
	/**
	 * 流程定义错误：找不到流程对象
	 */
	public static final int S0002_FLOW_OBJECT_NOT_EXISTS = 2;
	
	/**
	 * 流程定义错误：找不到流程的阶段定义（ID=）
	 */
	public static final int S0003_FLOW_PHASE_NOT_EXISTS = 3;
	
	/**
	 * 流程定义错误：找不到流程的任务定义（ID=）
	 */
	public static final int S0004_FLOW_TASK_NOT_EXISTS = 4;
	
	/**
	 * 流程定义错误：找不到流程的动作脚本类（ID=）
	 */
	public static final int S0005_FLOW_SCRIPTTYPE_NOT_EXISTS = 5;
	
	/**
	 * 流程定义错误：流程的任务对象配置有错误【%1】
	 */
	public static final int S0006_FLOW_SCRIPTTYPE_DEFINE_ERROR = 6;
	
	
	// 程序内部错误----------------------------------------------------------------------------------------- 从1001起编号
	
	/**
	 * 缺省意见-在审批阶段不允许-%1
	 */
	public static final int S1001_FLOW_NO_OPINION = 1001;
	
	/**
	 * 更新当前阶段出错
	 */
	public static final int S1003_FLOW_PHASE_UPDATE_ERROR = 1003;
	
	/**
	 * 执行前置脚本出错
	 */
	public static final int S1004_FLOW_EXEC_PRESCRIPT_ERROR = 1004;
	
	/**
	 * 初始化操作对象失败
	 */
	public static final int S1005_FLOW_OPERATOR_INIT_ERROR = 1005;
	
	/**
	 * 进入阶段时初始化任务失败
	 */
	public static final int S1006_FLOW_TASK_INIT_ERROR = 1006;

	/**
	 * 获取流程意见失败
	 */
	public static final int S1007_FLOW_OPINIONS_GET_ERROR = 1007;

	/**
	 * 下一阶段未初始化
	 */
	public static final int S1008_FLOW_NEXTPHASE_NOT_INIT = 1008;

	/**
	 * 机构%1的当前阶段%2 已有人签署意见 
	 */
	public static final int S1009_FLOW_PHASE_OPINION_SIGNED = 1009;

	/**
	 * 必须首先提交任务（%1）
	 */
	public static final int S1010_FLOW_PHASE_SUBMITTED = 1010;
	
	/**
	 * 联合任务节点缺少参数
	 */
	public static final int S1011_FLOW_JOIN_NODE_ARGUMENT_LACK = 1011;
	
	
	// 应用环境错误----------------------------------------------------------------------------------------- 从9999起编号
	/**
	 * 自定义错误：%1
	 */
	public static final int S9999_CUSTOM_ERROR = 9999;
	
	/**
	 * 构造错误代码{FLOW-mmmm}
	 * @param errorNumber 错误编号
	 * @return 完整的错误代码{FLOW-mmmm}
	 */
	private static String errorCode(int errorNumber)
	{
		// Every code in this class carries the "FLOW" prefix, so the number ranges 1, 1001 and
		// 9999 only need to be unique within it.
		return errorCode("FLOW", errorNumber);
	}
	
	/**
	 * 构造
	 * @param errorNumber 错误编号
	 * @param parameters 参数
	 */
	public FlowException(int errorNumber, Object... parameters)
	{
		// The parameters fill the %1, %2 placeholders of the message for this error number, in
		// order.
		super(errorCode(errorNumber), parameters);
	}
	
	/**
	 * 构造
	 * @param errorNumber 错误编号
	 * @param message 错误信息
	 */
	public FlowException(int errorNumber, String message)
	{
		// A call with exactly one String argument resolves to this overload rather than the
		// varargs one, because it is more specific. The message becomes the single parameter,
		// filling %1.
		super(errorCode(errorNumber), new Object[]{message});
	}
	
	/**
	 * 构造(默认message=请重新尝试或联系管理员)
	 * @param errorNumber 错误编号
	 * @param cause 原因
	 */
	public FlowException(int errorNumber, Throwable cause)
	{
		// The default text is used when the caller has no message of its own; the cause's code is
		// still appended.
		this(errorNumber, cause, "请重新尝试或联系管理员");
	}
	
	/**
	 * 构造
	 * @param errorNumber 错误编号
	 * @param cause 原因
	 * @param message 错误信息
	 */
	public FlowException(int errorNumber, Throwable cause, String message)
	{
		// The cause's own error code is appended in parentheses only when the cause is an
		// A3Exception, so a nested flow or platform error keeps its code visible. Any other
		// Throwable leaves the message unchanged and is only attached as the cause.
		super(errorCode(errorNumber), cause, new Object[]{message + (cause instanceof A3Exception ? "(" + ((A3Exception)cause).getErrorCode() + ")" : "")});
	}
	
}
