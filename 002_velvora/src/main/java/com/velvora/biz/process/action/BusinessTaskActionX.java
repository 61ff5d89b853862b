/*
 * Provides task-level workflow actions for a business process, driven by fields the caller sets
 * through the setters before calling a method. One group of methods hands the caller's Sqlca
 * transaction or the stored IDs to ProcessService and returns its answer. The other group reads or
 * updates rows in the business task table, whose manager name comes from
 * getBizProcessTaskClaz(processDefID). TaskState codes tie these methods together: "2" counts as
 * finished, "99" is written by closeProcess and reopened to "0" by openProcess, and states 1, 2
 * and 99 are all excluded when an unfinished task is looked up.
 */
package com.velvora.biz.process.action;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.log.Log;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.ProcessService;
import com.velvora.biz.process.ProcessServiceFactory;

import java.util.Map;

public class BusinessTaskActionX extends BaseAssistor{
	private Log logger = ARE.getLog(getClass());

	private String userID;
	private String applyNo;
	private String applyType;
	private String processDefID;
	private String processInstID;
	private String activityID;
	private String bizProcessTaskID;
	private String bizProcessObjectID;
	private String processTaskID;//流程任务编号
	
	/**
	 * 获取用户可执行的任务策略
	 * @return actions
	 * @throws Exception
	 */
	public Map<String,String> getTaskActions(String processDefID, 
			String processTaskID, String userID,Transaction Sqlca) throws Exception{
		ProcessService ps = ProcessServiceFactory.getService();
		// The caller's Sqlca is stored on the service under the key "Sqlca" before the query, so
		// it must be set before getTaskActions is called on the service.
		ps.set("Sqlca", Sqlca);
		return ps.getTaskActions(processDefID, processTaskID, userID);
	}
	
	/**
	 * 获取用户可执行的任务策略
	 * @return actions
	 * @throws Exception
	 */
	public Map<String,String> getTaskActions(String processDefID, 
			String processTaskID, String userID, String objects, Transaction Sqlca) throws Exception{
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca", Sqlca);
		// Same as the overload above, but the objects string is also passed to the service.
		return ps.getTaskActions(processDefID, processTaskID, userID, objects);	
	}
	
	/**
	 * 获取用户的未完成的PE任务ID
	 * @return taskNo
	 * @throws Exception
	 */
	public String getUnfinishedPETaskID() throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();		
		// Reads processInstID, processDefID, activityID and userID from the fields, so all four
		// must be set through the setters before this call.
		return ps.getUnfinishedTaskNo(processInstID, processDefID, activityID, userID);
	}
	
	/**
	 * 获取用户的未完成的业务任务ID
	 * @return SerialNo
	 */
	public String getUnfinishedBusinessTaskID()
	{
		String serialNo = "";
		BizObjectQuery q = null;
		try{
			JBOFactory f = JBOFactory.getFactory();
			BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
			// A null, empty or whitespace-only userID drops the user filter, so an open task of
			// any user on the object can match.
			if(userID != null && !"".equals(userID.trim()))
			{
				// The excluded states include 2 (finished, as isFinishedFlow reads it) and 99
				// (written by closeProcess), so finished and closed tasks are never returned.
				String query = "RelativeObjectNo =:RelativeObjectNo and UserID = :UserID and TaskState <> '1' and TaskState <> '2' and TaskState <> '99'";
				q = bom.createQuery(query).setParameter("RelativeObjectNo", bizProcessObjectID).setParameter("UserID",userID);
			}else
			{
				String query = "RelativeObjectNo =:RelativeObjectNo and TaskState <> '1' and TaskState <> '2' and TaskState <> '99'";
				q = bom.createQuery(query).setParameter("RelativeObjectNo", bizProcessObjectID);
			}
			// When no row matches, the serial number stays "" and an error is logged.
			BizObject o = q.getSingleResult(false);
			if(o != null)
			{
				serialNo = o.getAttribute("SerialNo").getString();
			}else
			{
				logger.error("com.velvora.biz.process.action.BusinessTaskAction.getUnfinishedBusinessTaskID: Can't find this task!");
			}
		}catch(JBOException e){
			// A query failure is only logged, so the caller gets "" just as when no task is found.
			logger.debug("获取应用系统业务任务编号出错",e);
		}
		return serialNo;
	}
	/**
	 * 查询指定业务流程是否已结束（执行暂停、事业部审批不同意、无效流程等操作）
	 * @return
	 */
	public String isFinishedFlow(){
		try{
			JBOFactory f = JBOFactory.getFactory();
		    //执行数据库查询，判断该流程是否已结束
			BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
			// Looks up the single task row whose SerialNo equals bizProcessTaskID.
			BizObject bo = bom.createQuery("SerialNo=:BizProcessTaskID").setParameter("BizProcessTaskID", bizProcessTaskID).getSingleResult(false);
			
		    if (bo == null) {
		    	logger.debug("com.velvora.biz.process.action.BusinessTaskAction.isFinishedFlow: 查询起始任务出错!");
		    	return "false";
		    }else{
		    	// Only state "2" reports "true"; a task closed by closeProcess has state "99" and
		    	// so reports "false".
		    	if("2".equals(bo.getAttribute("TaskState").getString())){
		    		return "true";
		    	}else{
		    		return "false";
		    	}
		    }
		}catch(JBOException e){
			logger.debug("获取流程是否结束状态出错"+e.getMessage(),e);
			// Any JBO error also yields "false", so a lookup failure reads as an unfinished flow.
			return "false";
		}
	}
	/**
	 * 关闭流程
	 * @return
	 */
	public String closeProcess() throws Exception{
		try{
			JBOFactory f = JBOFactory.getFactory();
			BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
			// The manager is joined to the action's transaction before the query, so commitTx and
			// rollbackTx below cover this save.
			getTx().join(bom);
			BizObject bo = bom.createQuery("SerialNo=:BizProcessTaskID").setParameter("BizProcessTaskID", bizProcessTaskID).getSingleResult(false);
		    if (bo == null) {
		    	logger.debug("com.velvora.biz.process.action.BusinessTaskAction.closeProcess: 需要关闭的任务不存在!");
		    	// This plain Exception is not a JBOException, so it skips the catch block below
		    	// and rollbackTx is not called for it.
		    	throw new Exception("需要关闭的任务不存在:[bizProcessTaskID="+bizProcessTaskID+"]");
		    }else{
		    	// State "99" makes getUnfinishedBusinessTaskID skip this task and is the only
		    	// state openProcess will reopen.
		    	bo.setAttributeValue("TaskState", "99");
		    	bom.saveObject(bo);
		    	commitTx();
		    	return "SUCCESS";
		    }
		}catch(JBOException e){
			rollbackTx();
			logger.debug("关闭流程出错"+e.getMessage(),e);
			throw new Exception("关闭流程出错",e);
		}
	}
	/**
	 * 打开已关闭的流程
	 * @return
	 */
	public String openProcess() throws Exception{
		try{
			JBOFactory f = JBOFactory.getFactory();
			BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
			getTx().join(bom);
			// Filtering on TaskState "99" means only a closed task can be reopened; a task in any
			// other state gives null and the exception below.
			BizObjectQuery q = bom.createQuery("SerialNo=:BizProcessTaskID and TaskState=:TaskState")
								.setParameter("BizProcessTaskID", bizProcessTaskID).setParameter("TaskState","99");
			BizObject bo = q.getSingleResult(false);
		    if (bo == null) {
		    	logger.debug("com.velvora.biz.process.action.BusinessTaskAction.closeProcess: 需要关闭的任务不存在或任务为非关闭状态!");
		    	throw new Exception("需要关闭的任务不存在或任务为非关闭状态:[bizProcessTaskID="+bizProcessTaskID+"]");
		    }else{
		    	// Reopening sets the state to "0", which is outside the excluded set, so
		    	// getUnfinishedBusinessTaskID can find the task again.
		    	bo.setAttributeValue("TaskState", "0");
		    	bom.saveObject(bo);
		    	commitTx();
		    	return "SUCCESS";
		    }
		}catch(JBOException e){
			rollbackTx();
			logger.debug("打开流程出错"+e.getMessage(),e);
			// The new JBOException carries only the message; the original error is kept only in
			// the debug log above.
			throw new JBOException("打开流程出错");
		}
	}
	
	/**
	 * 取得审查审批中申请执行收回操作的任务编号
	 * @return BizProcessTaskID 任务编号
	 */
	public String getWithdrawTaskID(){
		String withdrawTaskID = "";
		try{
			JBOFactory f = JBOFactory.getFactory();
			//取得起始任务，仅当其执行人为当前用户时可收回
			BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
			// Ordering by SerialNo makes the first row of the object the one treated as the
			// starting task.
			BizObjectQuery q = bom.createQuery("RelativeObjectNo =:RelativeObjectNo order by SerialNo").setParameter("RelativeObjectNo", bizProcessObjectID);
			BizObject bo = q.getSingleResult(false);
			
		    if (bo == null) {
		    	logger.debug("com.velvora.biz.process.action.BusinessTaskAction.getWithdrawTaskID: 查询起始任务出错!");
		    }else{
		    	// The task ID is returned only when the starting task's UserID equals userID;
		    	// otherwise the result stays "". For example, a starting task owned by U1 with
		    	// userID U2 yields "".
		    	if(userID.equals(bo.getAttribute("UserID").getString())){
		    		withdrawTaskID = bo.getAttribute("SerialNo").getString();
		    	}
		    }
		}catch(JBOException e){
			logger.debug("取得审查审批中申请执行收回操作的任务编号"+e.getMessage(),e);
		}
		return withdrawTaskID;
		
	}
	/**
	 * 恢复流程任务
	 * @return
	 */
	public String restoreTask() throws Exception{
		ProcessService ps = ProcessServiceFactory.getService();
		// Restoring is delegated to the service, keyed by processDefID and processTaskID.
		return ps.restoreTask(processDefID,processTaskID);
	}
	
	/**
	 * 恢复已结束流程实例的任务
	 * @return
	 */
	public String restoreEndTask() throws Exception{
		ProcessService ps = ProcessServiceFactory.getService();
		// Unlike restoreTask, this restore is keyed by the process instance ID and not by a task
		// ID.
		return ps.restoreEndTask(processDefID,processInstID);
	}
	

	//---------------------- /Getter Setter ---------------------//
	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}
	/**
	 * @param userID the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}
	/**
	 * @return the processDefID
	 */
	public String getProcessDefID() {
		return processDefID;
	}

	/**
	 * @param processDefID the processDefID to set
	 */
	public void setProcessDefID(String processDefID) {
		this.processDefID = processDefID;
	}

	/**
	 * @return the processInstID
	 */
	public String getProcessInstID() {
		return processInstID;
	}

	/**
	 * @param processInstID the processInstID to set
	 */
	public void setProcessInstID(String processInstID) {
		this.processInstID = processInstID;
	}

	/**
	 * @return the activityID
	 */
	public String getActivityID() {
		return activityID;
	}

	/**
	 * @param activityID the activityID to set
	 */
	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}
	/**
	 * @return the applyNo
	 */
	public String getApplyNo() {
		return applyNo;
	}
	/**
	 * @param applyNo the applyNo to set
	 */
	public void setApplyNo(String applyNo) {
		this.applyNo = applyNo;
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
	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}

	/**
	 * @return the bizProcessTaskID
	 */
	public String getBizProcessTaskID() {
		return bizProcessTaskID;
	}

	/**
	 * @param bizProcessTaskID the bizProcessTaskID to set
	 */
	public void setBizProcessTaskID(String bizProcessTaskID) {
		this.bizProcessTaskID = bizProcessTaskID;
	}

	/**
	 * @return the bizProcessObjectID
	 */
	public String getBizProcessObjectID() {
		return bizProcessObjectID;
	}

	/**
	 * @param bizProcessObjectID the bizProcessObjectID to set
	 */
	public void setBizProcessObjectID(String bizProcessObjectID) {
		this.bizProcessObjectID = bizProcessObjectID;
	}
	
	/**
	 * @return the processTaskID
	 */
	public String getProcessTaskID() {
		return processTaskID;
	}

	/**
	 * @param processTaskID the processTaskID to set
	 */
	public void setProcessTaskID(String processTaskID) {
		this.processTaskID = processTaskID;
	}
}
