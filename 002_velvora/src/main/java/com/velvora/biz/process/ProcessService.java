/*
 * Declares the single interface that callers use to drive process instances and tasks. It covers
 * start, commit, withdraw, take back, vote, restore and delete, and queries for task actions,
 * candidate users and roles, next activity and state. Nearly every method takes the process
 * definition ID together with an instance or task ID. The three default methods answer null for
 * implementations that don't override them. The query methods getUnfinishedTaskNo,
 * getUserTaskListCatalog, getUserProcessInstList, getActivityProperty and getTask declare no
 * checked exception, so callers need no try block for them.
 */
package com.velvora.biz.process;

import com.velvora.biz.process.data.ProcessObject;
import com.velvora.biz.process.data.TaskListCatalog;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

/**
 * The process service pages and action classes call: a context (callers put their "Sqlca" into it)
 * plus the operations on process definitions (flows), instances and tasks. Activity = phase, task =
 * FLOW_TASK row, nextOpinion/nextAction = the chosen handlers and the choice of a submission.
 */
public interface ProcessService extends Context {
	/**
	 * objects is passed as one string, as in the other calls that carry it.
	 */
	List<ProcessObject> startProcessInst(String processDefID, String userID, String objects) throws Exception;

	String deleteProcessInst(String processInstID) throws Exception;

	String getUnfinishedTaskNo(String processInstID, String processDefID, String activityID, String userID);

	Map<String, String> getTaskActions(String processDefID, String taskID, String userID) throws Exception;

	/**
	 * The same query as the three-argument overload, with the process objects added.
	 */
	Map<String, String> getTaskActions(String processDefID, String taskID, String userID, String objects) throws Exception;

	String[] getNextOptionalUsers(String processDefID, String nextAction, String taskID, String curUserID) throws Exception;

	String[] getCurOptionalUsers(String processDefID, String nextAction, String taskID, String curUserID) throws Exception;

	/**
	 * Submits a task with the chosen action and handlers and returns a list of ProcessObject.
	 */
	List<ProcessObject> commitProcessInst(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion, String objects) throws Exception;

	String getNextActivityName(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion) throws Exception;

	List<TaskListCatalog> getUserTaskListCatalog(String userID, String processDefID);

	String[] getUserProcessInstList(String processDefID, String activityID, String milestone, String userID);

	/**
	 * withdraw and takeback take the same arguments as commitProcessInst plus the acting user.
	 */
	List<ProcessObject> withdraw(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion, String objects, String userID) throws Exception;

	List<ProcessObject> takeback(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion, String objects, String userID) throws Exception;

	String getNextState(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion) throws Exception;

	/** No checked exception: BusinessActivityActionX.getPhaseProperty declares none. */
	String getActivityProperty(String processDefID, String taskID, String activityID, String property);

	String restoreTask(String processDefID, String taskID) throws Exception;

	String restoreEndTask(String processDefID, String processInstID) throws Exception;

	/**
	 * Unlike commitProcessInst, a vote returns a single ProcessObject.
	 */
	ProcessObject commitVote(String processDefID, String processInstID, String taskID, String userID,
			String voteOpinion, String nextOpinion, String objects) throws Exception;

	/** ALSProcessService has no flow graph; the default answers null as ALSProcessServiceX does. */
	default BufferedImage getFlowGraph(String processDefID, String taskID) throws Exception {
		return null;
	}

	/**
	 * Also null by default, whatever history is passed.
	 */
	default BufferedImage getFlowGraph(String processDefID, String taskID, String[] hisActivities) throws Exception {
		return null;
	}

	String addVote(String processDefID, String taskID, String users) throws Exception;

	String removeVote(String processDefID, String taskID, String users) throws Exception;

	String getTask(String processDefID, String taskID);

	/**
	 * Assigns a pooled task to userID, returning a String.
	 */
	String takeTaskFromPool(String processDefID, String taskID, String userID) throws Exception;

	String setProcessObject(String taskID, String ObjectName, String ObjectValue) throws Exception;

	String getNextOptionalRole(String processDefID, String nextAction, String taskID) throws Exception;

	/** ALSProcessService does not know the previous activity; the default answers null. */
	default String getPreActivity(String processDefID, String taskID, String activityID) throws Exception {
		return null;
	}

	/**
	 * Returns the current task of an instance as a String.
	 */
	String getCurrentTaskID(String processDefID, String processInstID) throws Exception;
}
