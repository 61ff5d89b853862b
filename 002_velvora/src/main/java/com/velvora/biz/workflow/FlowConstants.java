/*
 * Holds the string codes for workflow node types and flow states that the package's workflow code
 * can compare against.
 */
package com.velvora.biz.workflow;

public class FlowConstants {
	/**
	 * Node type codes; the FORKPOOL value joins two codes with an ampersand.
	 */
	public static final String NodeType_TASK="TASK";
	public static final String NodeType_START="START";
	public static final String NodeType_POOL="POOL";
	public static final String NodeType_SUPPLY="SUPPLY";
	public static final String NodeType_DISTRIBUTE="DISTRIBUTE";
	public static final String NodeType_MEETING="MEETING";
	public static final String NodeType_FORK="FORK";
	public static final String NodeType_JOIN="JOIN";
	public static final String NodeType_FORKPOOL="FORK&POOL";
	public static final String NodeType_POOL2="POOL2";
	public static final String NodeType_MULTI="MULTI";
	public static final String NodeType_AUTO="AUTO";
	
	/**
	 * Flow state codes; DISTRIBUTE, MEETING, SUPPLY, POOL2 and MULTI use the same text as node
	 * types, so a bare string does not show which group it belongs to.
	 */
	public static final String FlowState_INPOOL="INPOOL";
	public static final String FlowState_SELECT="SELECT";
	public static final String FlowState_NOTSELECT="NOTSELECT";
	public static final String FlowState_DISTRIBUTE="DISTRIBUTE";
	public static final String FlowState_MEETING="MEETING";
	public static final String FlowState_COLLECT="COLLECT";
	public static final String FlowState_VOTED="VOTED";
	public static final String FlowState_SUPPLY="SUPPLY";
	public static final String FlowState_POOL2="POOL2";
	public static final String FlowState_MULTI="MULTI";
}
