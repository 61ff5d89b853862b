/*
 * Maps a process definition ID to the JBO class names for its object, task, multitask and opinion
 * records, and to its apply and approve types.
 */
package com.velvora.biz.process.action;

public interface BizProcessConfiguration {
	String getBizProcessObjectClaz(String processDefID);
	String getBizProcessTaskClaz(String processDefID);
	String getBizProcessMultiTaskClaz(String processDefID);
	String getBizProcessOpinionClaz(String processDefID);
	String getBizProcessApplyTypes(String processDefID);
	String getBizProcessApproveTypes(String processDefID);
}
