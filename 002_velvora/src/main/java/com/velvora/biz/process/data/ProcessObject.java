package com.velvora.biz.process.data;

/**
 * One activity of a process instance as the process service reports it: the flow (definition
 * number and name), the instance, the phase (activity number and name, milestone = PhaseType), the
 * task (FLOW_TASK SerialNo), its user and a description of the object.
 */
public class ProcessObject {
	/**
	 * Every field starts null and no setter checks or converts its value, so a reader of any
	 * getter has to allow for null.
	 */
	private String processDefID;
	private String processDefName;
	private String processInstID;
	private String activityID;
	private String activityName;
	/**
	 * Holds the FLOW_TASK SerialNo as text; nothing here ties it to the activity or instance
	 * fields, so a setter may leave them out of step.
	 */
	private String taskID;
	private String userID;
	/**
	 * Carries the phase type of the activity, not a phase number.
	 */
	private String milestone;
	private String objectDescribe;

	public String getProcessDefID() { return processDefID; }
	public void setProcessDefID(String processDefID) { this.processDefID = processDefID; }
	public String getProcessDefName() { return processDefName; }
	public void setProcessDefName(String processDefName) { this.processDefName = processDefName; }
	public String getProcessInstID() { return processInstID; }
	public void setProcessInstID(String processInstID) { this.processInstID = processInstID; }
	public String getActivityID() { return activityID; }
	public void setActivityID(String activityID) { this.activityID = activityID; }
	public String getActivityName() { return activityName; }
	public void setActivityName(String activityName) { this.activityName = activityName; }
	public String getTaskID() { return taskID; }
	public void setTaskID(String taskID) { this.taskID = taskID; }
	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getMilestone() { return milestone; }
	public void setMilestone(String milestone) { this.milestone = milestone; }
	public String getObjectDescribe() { return objectDescribe; }
	public void setObjectDescribe(String objectDescribe) { this.objectDescribe = objectDescribe; }
}
