package com.velvora.biz.workflow;

/**
 * Mutable holder for one workflow task's state. Every field is a String that starts as null and
 * stays null until its setter is called; no setter checks or converts its argument.
 */
public class TaskDataObject {

	/**
	 * Builds an object with every field null. Callers fill it through the chained setters, so
	 * there is no constructor taking arguments.
	 */
	public TaskDataObject() {

	}

	/**
	 * Fields are independent: no setter reads or updates another field. Setting forkNo does not
	 * touch allForkNo, and setting initAssignedTaskNo does not touch assignedTaskNo.
	 */
	private String forkState;
	private String flowState;
	private String forkNo;
	private String allForkNo;
	private String relativeSerialNo;
	private String objectType;
	private String objectNo;
	private String flowNo;
	private String phaseNo;
	private String applyType;
	private String userID;
	/**
	 * Kept as a String, so no time format or ordering is enforced here. Comparing two values
	 * compares text only.
	 */
	private String beginTime;
	/**
	 * Plain String with no numeric meaning enforced. "10" sorts before "9" when compared as text.
	 */
	private String version;
	private String processInstNo;
	private String initAssignedTaskNo;
	private String assignedTaskNo;

	/**
	 * @return initAssignedTaskNo
	 */
	public String getInitAssignedTaskNo() {
		return initAssignedTaskNo;
	}

	/**
	 * Each setter returns this so calls can be chained, e.g. new
	 * TaskDataObject().setFlowNo(a).setPhaseNo(b). Keep that return type on any setter added or
	 * changed, or existing chains stop compiling.
	 */
	public TaskDataObject setInitAssignedTaskNo(String initAssignedTaskNo) {
		this.initAssignedTaskNo = initAssignedTaskNo;
		return this;
	}

	/**
	 * @return assignedTaskNo
	 */
	public String getAssignedTaskNo() {
		return assignedTaskNo;
	}

	public TaskDataObject setAssignedTaskNo(String assignedTaskNo) {
		this.assignedTaskNo = assignedTaskNo;
		return this;
	}

	/**
	 * @return the forkState
	 */
	public String getForkState() {
		return forkState;
	}

	/**
	 * @param forkState the forkState to set
	 */
	public TaskDataObject setForkState(String forkState) {
		this.forkState = forkState;
		return this;
	}

	/**
	 * @return the flowState
	 */
	public String getFlowState() {
		return flowState;
	}

	/**
	 * @param flowState the flowState to set
	 */
	public TaskDataObject setFlowState(String flowState) {
		this.flowState = flowState;
		return this;
	}

	/**
	 * @return the forkNo
	 */
	public String getForkNo() {
		return forkNo;
	}

	/**
	 * @param forkNo the forkNo to set
	 */
	public TaskDataObject setForkNo(String forkNo) {
		this.forkNo = forkNo;
		return this;
	}

	/**
	 * @return the allForkNo
	 */
	public String getAllForkNo() {
		return allForkNo;
	}

	/**
	 * @param allForkNo the allForkNo to set
	 */
	public TaskDataObject setAllForkNo(String allForkNo) {
		this.allForkNo = allForkNo;
		return this;
	}

	/**
	 * @return the relativeSerialNo
	 */
	public String getRelativeSerialNo() {
		return relativeSerialNo;
	}

	/**
	 * @param relativeSerialNo the relativeSerialNo to set
	 */
	public TaskDataObject setRelativeSerialNo(String relativeSerialNo) {
		this.relativeSerialNo = relativeSerialNo;
		return this;
	}

	/**
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public TaskDataObject setObjectType(String objectType) {
		this.objectType = objectType;
		return this;
	}

	/**
	 * @return the objectNo
	 */
	public String getObjectNo() {
		return objectNo;
	}

	/**
	 * @param objectNo the objectNo to set
	 */
	public TaskDataObject setObjectNo(String objectNo) {
		this.objectNo = objectNo;
		return this;
	}

	/**
	 * @return the flowNo
	 */
	public String getFlowNo() {
		return flowNo;
	}

	/**
	 * @param flowNo the flowNo to set
	 */
	public TaskDataObject setFlowNo(String flowNo) {
		this.flowNo = flowNo;
		return this;
	}

	/**
	 * @return the phaseNo
	 */
	public String getPhaseNo() {
		return phaseNo;
	}

	/**
	 * @param phaseNo the phaseNo to set
	 */
	public TaskDataObject setPhaseNo(String phaseNo) {
		this.phaseNo = phaseNo;
		return this;
	}

	/**
	 * @return the applyType
	 */
	public String getApplyType() {
		return applyType;
	}

	/**
	 * @param applyType the applyType to set
	 */
	public TaskDataObject setApplyType(String applyType) {
		this.applyType = applyType;
		return this;
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public TaskDataObject setUserID(String userID) {
		this.userID = userID;
		return this;
	}

	/**
	 * @return the beginTime
	 */
	public String getBeginTime() {
		return beginTime;
	}

	/**
	 * @param beginTime the beginTime to set
	 */
	public TaskDataObject setBeginTime(String beginTime) {
		this.beginTime = beginTime;
		return this;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public TaskDataObject setVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * @return processInstNo
	 */
	public String getProcessInstNo() {
		return processInstNo;
	}

	/**
	 * @param processInstNo the processInstNo to set
	 */
	public TaskDataObject setProcessInstNo(String processInstNo) {
		this.processInstNo = processInstNo;
		return this;
	}

}
