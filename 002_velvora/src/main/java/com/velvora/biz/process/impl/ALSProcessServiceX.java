/*
 * Implements the process service on top of a workflow engine. Starting an instance reads the
 * FLOW_CATALOG and FLOW_MODEL rows to describe its initial phase. Committing, listing choices and
 * handlers, naming the next phase, withdraw and takeback are handed to a FlowTask built over the
 * Sqlca transaction. Restores and deletes change PROCESS_WORKITEM and PROCESS_INST rows directly.
 * All methods share the Sqlca, tx and isNewTX fields and the bom, query and bo scratch fields.
 * getTx reuses the "LocalTransaction" entry or creates a transaction and marks it new, and
 * commitTx and rollbackTx act only on a transaction marked new.
 */
package com.velvora.biz.process.impl;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.are.log.Log;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.AbstractProcessService;
import com.velvora.biz.process.data.ProcessObject;
import com.velvora.biz.process.data.TaskListCatalog;
import com.velvora.biz.process.util.PSUserObject;
import com.velvora.biz.workflow.FlowPhase;
import com.velvora.biz.workflow.FlowTask;
import com.velvora.biz.workflow.ReturnMessage;
import com.velvora.context.ASUser;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ALSProcessServiceX extends AbstractProcessService{
	
	/**
	 * Logical object names. deleteProcessInst turns the instance and work-item names into table
	 * names with SqlObject.getTable for raw SQL; everywhere else they go through the JBO factory.
	 */
	private static final String FLOW_CATALOG_JBO = "jbo.sys.FLOW_CATALOG";
	private static final String FLOW_MODEL_JBO = "jbo.sys.FLOW_MODEL";
	private static final String PROCESS_INST_JBO = "jbo.sys.PROCESS_INST";
	private static final String PROCESS_WORKITEM_JBO = "jbo.sys.PROCESS_WORKITEM";
	
    /**
     * Filled lazily from the "Sqlca" entry by getSqlca(). Methods call getSqlca() first and then
     * test this field, so the call must come before the null check.
     */
    private Transaction  Sqlca         = null;
    /**
     * isNewTX is set to true only when getTx or setTx creates the transaction (or through
     * setNewTX). It gates commitTx and rollbackTx, so a transaction handed in from outside is left
     * for its owner to end.
     */
    private JBOTransaction tx          = null;    
    private boolean		isNewTX        = false;
	private JBOFactory  factory        = JBOFactory.getFactory();
	/**
	 * Scratch manager, query and row, reassigned by each method. Two calls running at once on one
	 * instance would overwrite each other's values.
	 */
	private BizObjectManager bom = null;
	private BizObjectQuery query = null;
	private BizObject bo = null;
	private Log logger = ARE.getLog(getClass());

	public ALSProcessServiceX(){
		super();
	}
    
	@Override
	public List<ProcessObject> startProcessInst(String processDefID,String userID, String objects)	throws Exception 
	{
		String sUserName	= "";
		String sOrgID		= "";
		String sOrgName		= "";
		String sFlowName	= "";		
		String sPhaseName	= ""; 
		String sPhaseType	= "";        
        String sPhaseNo   	= "";       		//审批环节编号 
		String sObjectNo	= ""; 
		String sObjectType	= ""; 
		String sApplyType	= "";
		
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		
		try {			
			//1.获得流程的起始阶段
			bom=factory.getManager(FLOW_CATALOG_JBO);					
			query = bom.createQuery("FlowNo=:FlowNo").setParameter("FlowNo", processDefID);
			bo  = query.getSingleResult(false);
			sPhaseNo   = bo.getAttribute("InitPhase").getString();  //起始阶段编号
			sFlowName  = bo.getAttribute("FlowName").getString();//流程名称
			
			// A blank InitPhase is rejected before the user and phase lookups, so those queries
			// never run for a flow without a start phase.
			if(sPhaseNo == null || sPhaseNo.trim().equals("")){
				logger.error("审批流程"+processDefID+"没有初始化阶段编号");
				throw new Exception("审批流程"+processDefID+"没有初始化阶段编号");
			}
			
			//关联对象参数不能为空
	        if(objects == null || "".equals(objects)){
	            logger.error("com.velvora.biz.process.impl.ALSProcessService.startProcessInst: RelativeData not set ObjectNo/ObjectType!");
	            throw new Exception("com.velvora.biz.process.impl.ALSProcessService.startProcessInst: RelativeData not set ObjectNo/ObjectType!");
	        }
					
			//2.取得申请用户及机构的基本信息
			PSUserObject user = PSUserObject.getUser(userID);
	        sUserName = user.getUserName();
	        sOrgID    = user.getOrgID();
	        sOrgName  = user.getOrgName();
	        
	        //3.取得初始阶段的名称		
			bom = factory.getManager(FLOW_MODEL_JBO);					
			query = bom.createQuery("FlowNo = :FlowNo and PhaseNo = :PhaseNo");
			query.setParameter("FlowNo", processDefID);
			query.setParameter("PhaseNo", sPhaseNo);		
			bo  = query.getSingleResult(false);	
			sPhaseName= bo.getAttribute("PhaseName").getString();   //阶段名称
			sPhaseType= bo.getAttribute("PhaseType").getString(); //阶段类型
		
	        // Only a description is built; nothing is written to PROCESS_INST here. ProcessInstID
	        // takes the SerialNo of the FLOW_MODEL phase row, and ObjectDescribe repeats
	        // processDefID.
	        ProcessObject po = new ProcessObject();
	        po.setProcessDefID(processDefID);
	        po.setProcessDefName(sFlowName);
	        po.setProcessInstID(bo.getAttribute("SerialNo").getString());
	        po.setActivityID(sPhaseNo);
	        po.setActivityName(sPhaseName);
	        po.setUserID(userID);
	        po.setMilestone(sPhaseType);
	        po.setObjectDescribe(processDefID);	     
	        processObjects.add(po);	        
		}catch(JBOException e){
			logger.debug("流程启动时出错" + e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("流程启动时出错" + e.getMessage(),e);
		}catch(Exception e){
			logger.debug("流程启动时出错" + e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("流程启动时出错" + e.getMessage(),e);
		}
		return processObjects;
	}
	@Override
	public String deleteProcessInst(String processInstID) throws Exception {
		// The SQL runs directly on Sqlca, so it must already be set. The instance row is deleted
		// before its work items, and nothing here commits or rolls back; that is left to the
		// holder of Sqlca.
		this.Sqlca = this.getSqlca();
		try{
			//删除PROCESS_INST表中的数据
			String sql = "delete from "+SqlObject.getTable(PROCESS_INST_JBO)+" where SerialNo=:SerialNo";
			SqlObject so = new SqlObject(sql).setParameter("SerialNo",processInstID);
			Sqlca.executeSQL(so);
			//删除工作项
			sql="delete from "+SqlObject.getTable(PROCESS_WORKITEM_JBO)+" where ProcessInstNo=:ProcessInstNo";
			so = new SqlObject(sql).setParameter("ProcessInstNo",processInstID);
			Sqlca.executeSQL(so);
		}catch(Exception e){
			logger.debug("删除流程实例出错" +  e.getMessage(),e);
			throw new Exception("删除流程实例出错" + e.getMessage(),e);
		}
		return "SUCCESS";
	}

	@Override
	public String getUnfinishedTaskNo(String processInstID, String processDefID,String activityID, String userID) {
		String taskNo 	= "";
		
		try{
			bom=factory.getManager(PROCESS_WORKITEM_JBO);	
			// A work item counts as unfinished when EndTime, PhaseAction and PhaseOpinion1 are
			// each null or a single space. restoreEndTask nulls those same three columns, so a
			// reopened task is found here again.
			String sWhereClause = "ProcessInstNo=:ProcessInstNo and PhaseNo=:PhaseNo and UserID=:UserID and (EndTime is null or EndTime = ' ') "+ 
			"and (PhaseAction is null or PhaseAction = ' ') and (PhaseOpinion1 is null or PhaseOpinion1 = ' ')";
			query = bom.createQuery(sWhereClause)
			.setParameter("ProcessInstNo", processInstID).setParameter("PhaseNo", activityID).setParameter("UserID", userID);
			
			//检索该用户在当前阶段尚未完成的任务
			bo  = query.getSingleResult(false);
			if(bo!=null){
				taskNo = bo.getAttribute("SerialNo").getString();
			}
		}catch (JBOException e) {
			logger.debug("获取任务编号出错" + e.getMessage(),e);
		}
		return taskNo;
	}

	@Override
	public Map<String, String> getTaskActions(String processDefID, String taskID, String userID)
			throws Exception {
		// Each choice maps to itself, so the map serves only as a lookup set; HashMap keeps no
		// order of the engine's choices.
		Map<String, String> actions = new HashMap<String, String>();		              
        try{
        	getSqlca();
        	if(Sqlca==null){
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");
        	}
	        //2.获得当前阶段的可选动作
            FlowTask flowTask = new FlowTask(taskID, Sqlca);	 
            String[] choiceList = flowTask.getChoiceList();
            for(int i = 0; i < choiceList.length; i++) {
                String choice = choiceList[i];
                actions.put(choice, choice);
            }
        }catch(Exception e){
            logger.debug("取得提交动作列表出错"+e.getMessage(),e);
            throw new Exception("取得提交动作列表出错"+e.getMessage(),e);
        }
        return actions;
	}
	@Override
	public String[] getNextOptionalUsers(String processDefID, String nextAction,
			String taskID, String curUserID) throws Exception {		
		String[] optionList = null;
        
        try{
        	getSqlca();
        	if(Sqlca==null){
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");
        	}        	
            FlowTask flowTask = new FlowTask(taskID, Sqlca); 	           
            // Returns the engine's raw handler entries for nextAction; getNextOptionalRole parses
            // this same list to extract roles.
            optionList = flowTask.getActionList(nextAction);	           
        }catch(Exception e){
            logger.debug("取得下一阶段动作列表出错"+e.getMessage(),e);
            throw new Exception("取得下一阶段动作列表出错"+e.getMessage(),e);
        }	    
	    return optionList;
	}
	@Override
	public List<ProcessObject> commitProcessInst(String processDefID, String processInstID,
			 String taskID, String nextAction,
			String nextOpinion, String objects) throws Exception {
		// The returned list is always empty. commitAction runs on Sqlca, and no commitTx follows
		// it here.
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		 try{
			getSqlca();
        	if(Sqlca==null){
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");
        	}
	    	FlowTask flowTask = new FlowTask(taskID, Sqlca);
	    	flowTask.commitAction(nextOpinion, nextAction);
	    }catch(Exception e){
			logger.debug("提交流程出错"+e.getMessage(),e);
			throw new Exception("提交流程出错"+e.getMessage(),e);
		}
		return processObjects;
	}
	@Override
	public String getNextActivityName(String processDefID, String processInstID, String taskID,
                                    	String nextAction, String nextOpinion) throws Exception {
		// 返回结果
		String sPhaseInfo = "";
		String sNextPhaseName = "";	
		String sNextPhaseNameStr="";
		try{
			getSqlca();
        	if(Sqlca==null)
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");	
			//取得任务对象
			FlowTask flowTask = new FlowTask(taskID, Sqlca);
			FlowPhase[] sFlowPhase = flowTask.getNextFlowPhase(nextOpinion, nextAction);
			// Phase names are joined with a trailing ";" each. For example, next phases A and B
			// give "下一阶段: A;B;", and no next phase gives "下一阶段: " with a trailing space.
			for(int i=0;i<sFlowPhase.length;i++){
				FlowPhase flowPhase = sFlowPhase[i];
			    sNextPhaseName = flowPhase.PhaseName;		    
			    sNextPhaseNameStr=sNextPhaseNameStr+sNextPhaseName+";";
			}
			sPhaseInfo = "下一阶段:";
			sPhaseInfo += " "+sNextPhaseNameStr;

		}catch(Exception e){
			logger.debug("取得下一阶段名称出错"+e.getMessage(),e);
			throw new Exception("取得下一阶段名称出错"+e.getMessage(),e);
		}
		return sPhaseInfo;
	}
	@Override
	public List<TaskListCatalog> getUserTaskListCatalog(String userID, String processDefID) {
		return null;
	}
	@Override
	public String[] getUserProcessInstList(String processDefID, String activityID,
			String milestone, String userID) {
		return null;
	}
	@Override
	public List<ProcessObject> withdraw(String processDefID, String processInstID, String taskID,
			String nextAction, String nextOpinion, String objects, String userID) throws Exception {
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		try{
			getSqlca();
        	if(Sqlca==null)
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");	
			// Sqlca and, further down, the work-item manager are joined to tx, so the final
			// commitTx or rollbackTx ends the engine's changes and the read together.
			getTx().join(Sqlca);
			//取得收回用户对象
			ASUser curUser = ASUser.getUser(userID, Sqlca);
			FlowTask curTask = new FlowTask(taskID, Sqlca);		
			// withdraw uses the engine's takeBack, whereas takeback below uses cancel.
			String sReturnMessage = curTask.takeBack(curUser).getReturnMessage();
			// Success is recognised only by the exact text 收回完成. Any other message rolls back and
			// throws, and the outer catch then rolls back again and wraps the message.
			if(!sReturnMessage.equals("收回完成")){
				logger.error("com.velvora.biz.process.impl.ALSProcessService.withdraw: 收回流程出错 "+sReturnMessage);
				this.rollbackTx();
				throw new Exception("com.velvora.biz.process.impl.ALSProcessService.withdraw: 收回流程出错 "+sReturnMessage);
			}
			//获得任务编号为taskID的那条任务记录
			bom=factory.getManager(PROCESS_WORKITEM_JBO);	
			getTx().join(bom);
			// The result describes task taskID itself, re-read after the take-back. If no row
			// matches, the returned list is empty but the transaction is still committed.
			query = bom.createQuery("SerialNo=:SerialNo").setParameter("SerialNo",taskID);
			bo = query.getSingleResult(false);
			if(bo!=null){
				ProcessObject processObject = new ProcessObject();
				processObject.setTaskID(bo.getAttribute("SerialNo").getString());
				processObject.setActivityID(bo.getAttribute("PhaseNo").getString());
				processObject.setActivityName(bo.getAttribute("PhaseName").getString());
				processObject.setMilestone(bo.getAttribute("PhaseType").getString());
				processObject.setProcessDefID(bo.getAttribute("FlowNo").getString());
		        processObject.setProcessDefName(bo.getAttribute("FlowName").getString());
		        processObject.setProcessInstID(bo.getAttribute("ProcessInstNo").getString());
		        processObject.setUserID(bo.getAttribute("UserID").getString());
		        processObjects.add(processObject);
			}
			commitTx();
		}catch(Exception e){
			logger.debug("收回流程出错" + e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("收回流程出错" + e.getMessage(),e);
		}
		return processObjects;
	}

	@Override
	public List<ProcessObject> takeback(String processDefID, String processInstID, String taskID,
			String nextAction, String nextOpinion, String objects, String userID) throws Exception {
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		try{
			getSqlca();
        	if(Sqlca==null)
        		throw new Exception("******************* Sqlca is null. But it is needed! **********************");	
			getTx().join(Sqlca);
			//生成用户对象参数
			ASUser curUser = ASUser.getUser(userID, Sqlca);
			FlowTask curTask = new FlowTask(taskID, Sqlca);

			//获得被收回的那条记录的任务号
			String relativeTaskNo = curTask.RelativeSerialNo;	
			
			//退回当前流程任务
			String sReturnMessage = curTask.cancel(curUser).getReturnMessage();
			//判断是否退回成功
			if(!"退回完成".equals(sReturnMessage)){
				logger.error("com.velvora.biz.process.impl.ALSProcessService.takeback: 退回流程出错 "+sReturnMessage);
				this.rollbackTx();
				throw new Exception("com.velvora.biz.process.impl.ALSProcessService.takeback: 退回流程出错 "+sReturnMessage);
			}
			
			bom=factory.getManager(PROCESS_WORKITEM_JBO);	
			getTx().join(bom);
			query = bom.createQuery("SerialNo=:SerialNo").setParameter("SerialNo",relativeTaskNo);
			bo = query.getSingleResult(false);
			
			if(bo!=null){
				ProcessObject processObject = new ProcessObject();
				processObject.setTaskID(bo.getAttribute("SerialNo").getString());
				processObject.setActivityID(bo.getAttribute("PhaseNo").getString());
				processObject.setActivityName(bo.getAttribute("PhaseName").getString());
				processObject.setMilestone(bo.getAttribute("PhaseType").getString());
				processObject.setProcessDefID(bo.getAttribute("FlowNo").getString());
		        processObject.setProcessDefName(bo.getAttribute("FlowName").getString());
		        processObject.setProcessInstID(bo.getAttribute("ProcessInstNo").getString());
		        processObject.setUserID(bo.getAttribute("UserID").getString());
		        processObjects.add(processObject);
			}
			commitTx();
		}catch(Exception e){
			logger.debug("退回流程出错" + e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("退回流程出错" + e.getMessage(),e);
		}
		return processObjects;
	}

	public String[] getCoordinatesByDef(String processDefID,String runtimeDefinitionID, String phaseNo)throws Exception{
		return null;
	}
	public String getFlowProperty(String processDefID, String taskID,String statePropertyId) throws Exception{
		return null;
	}
	/**
	 * The kind of phase the submission enters: "CounterSign" for a meeting or multi-sign phase,
	 * "End" for an end phase, "Fork" when it enters several phases at once, otherwise "Task".
	 */
	@Override
	public String getNextState(String processDefID, String processInstID, String taskID,
			String nextAction,
			String nextOpinion) throws Exception{
		// Example: a single next phase with NodeType " meeting " becomes "MEETING" and gives
		// "CounterSign". No next phase, or a null NodeType, becomes "" and gives "Task".
		FlowPhase[] next = flowTask(taskID).getNextFlowPhase(nextOpinion, nextAction);
		if(next.length > 1) return "Fork";
		String type = next.length == 0 || next[0].NodeType == null ? "" : next[0].NodeType.trim().toUpperCase();
		if(type.contains("MEETING") || type.contains("MULTI")) return "CounterSign";
		return "END".equals(type) ? "End" : "Task";
	}
	/**
	 * A property of phase activityID of processDefID (the phase of task taskID when either is
	 * blank). ISxxx (ISPOOL, ISFORK, ISMEETING ...) gives the NodeType when it contains xxx and ""
	 * otherwise; any other name gives that FLOW_MODEL column ("" when blank). null on any error.
	 */
	@Override
	public String getActivityProperty(String processDefID, String taskID,String activityID, String property) {
		String propertyValue = null;
		try{
			// When either id is blank, both are replaced from the task. So a given processDefID is
			// ignored whenever only activityID is blank.
			if(StringX.isSpace(processDefID) || StringX.isSpace(activityID)){
				FlowTask task = flowTask(taskID);
				processDefID = task.FlowNo;
				activityID = task.PhaseNo;
			}
			bom = factory.getManager(FLOW_MODEL_JBO);
			bo = bom.createQuery("FlowNo=:FlowNo and PhaseNo=:PhaseNo").setParameter("FlowNo", processDefID)
					.setParameter("PhaseNo", activityID).getSingleResult(false);
			if(bo == null) return null;
			// Example: property "isPool" checks for "POOL" in the upper-cased NodeType, so
			// NodeType "PoolTask" returns "PoolTask" and "UserTask" returns "". A bare "IS"
			// matches any non-null NodeType.
			if(property.toUpperCase().startsWith("IS")){
				String type = bo.getAttribute("NodeType").getString();
				return type != null && type.toUpperCase().contains(property.substring(2).toUpperCase()) ? type : "";
			}
			// A missing attribute or a null value gives "". An exception thrown before this point
			// is only logged at debug level, and the method returns null.
			propertyValue = bo.getAttribute(property) == null ? null : bo.getAttribute(property).getString();
			if(propertyValue == null) propertyValue = "";
		}catch(Exception e){
			logger.debug("取得阶段属性出错"+e.getMessage(),e);
		}
		return propertyValue;
	}
	/**
	 * Gives a submitted task back to its handler through the engine's take-back (its still-open
	 * successors go, the task is open again); commits only a transaction opened here.
	 */
	@Override
	public String restoreTask(String processDefID, String taskID) throws Exception{
		try{
			// Built on getTx(), so a transaction is created and marked new if none is stored. Any
			// nonzero return code is turned into an exception, which triggers a rollback.
			ReturnMessage rm = new FlowTask(taskID, getTx()).takeBack();
			if(rm.getReturnCode() != 0) throw new Exception(rm.getReturnMessage());
			commitTx();
		}catch(Exception e){
			this.rollbackTx();
			throw new Exception("恢复流程任务出错" + e.getMessage(),e);
		}
		return "SUCCESS";
	}
	/**
	 * Re-opens an ended instance: its last task must be at an end phase; that task goes, the task
	 * that submitted into the end is open again for its handler and the instance is back at its phase.
	 */
	@Override
	public String restoreEndTask(String processDefID,String processInstID) throws Exception{
		try{
			bom = JBOFactory.getBizObjectManager(getTx(), PROCESS_WORKITEM_JBO);
			// The first row in descending SerialNo order is treated as the instance's last task.
			bo = bom.createQuery("ProcessInstNo=:ProcessInstNo order by SerialNo desc").setParameter("ProcessInstNo", processInstID).getSingleResult(false);
			FlowTask end = bo == null ? null : new FlowTask(bo.getAttribute("SerialNo").getString(), getTx());
			// String.valueOf turns a null NodeType into "null", so a missing type fails the END
			// test instead of throwing.
			if(end == null || !"END".equalsIgnoreCase(String.valueOf(end.RelativeFlowPhase.NodeType).trim()))
				throw new Exception("流程实例未结束:" + processInstID);
			// Order matters here. The end task is deleted first. Then the task that submitted into
			// it is read, and its row is reopened with TaskState '0'. Finally, that task's phase
			// number, name and type are copied back onto the instance row.
			bom.createQuery("delete from O where SerialNo=:SerialNo").setParameter("SerialNo", end.SerialNo).executeUpdate();
			FlowTask last = new FlowTask(end.RelativeSerialNo, getTx());
			bom.createQuery("update O set EndTime=null,PhaseAction=null,PhaseOpinion1=null,TaskState='0' where SerialNo=:SerialNo")
					.setParameter("SerialNo", last.SerialNo).executeUpdate();
			JBOFactory.getBizObjectManager(getTx(), PROCESS_INST_JBO).createQuery("update O set PhaseNo=:PhaseNo,PhaseName=:PhaseName,PhaseType=:PhaseType where SerialNo=:SerialNo")
					.setParameter("PhaseNo", last.PhaseNo).setParameter("PhaseName", last.PhaseName).setParameter("PhaseType", last.PhaseType)
					.setParameter("SerialNo", processInstID).executeUpdate();
			commitTx();
		}catch(Exception e){
			this.rollbackTx();
			throw new Exception("恢复已结束流程出错" + e.getMessage(),e);
		}
		return "SUCCESS";
	}

	/** Task taskID read in the caller's Sqlca when one is set, else on its own. */
	private FlowTask flowTask(String taskID) throws Exception {
		// The cast requires the stored Sqlca to also be a JBOTransaction, otherwise a
		// ClassCastException is thrown; a null Sqlca is passed through as null.
		return new FlowTask(taskID, (JBOTransaction) getSqlca());
	}
	
	/**
	 * 提交当前类自己开启的事务，提交失败时回滚。
	 */
	private void commitTx() throws JBOException {		
		if( this.tx != null && isNewTX ){
			try{
				// A failed commit is rolled back and rethrown, so callers such as withdraw fail
				// instead of returning as if the change were saved.
				tx.commit();
			}catch (JBOException e) {
				try{
					tx.rollback();
					logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务提交异常", e);
				}catch(JBOException je){ //这里需要记录日志
					logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务回滚异常", je);
				}
				throw e;
			}			
		}
	}
	private void rollbackTx() {		
		if( isNewTX && this.tx != null ){// 只回滚当前类自己开启的事务
			try{
				tx.rollback();				
			}catch(JBOException je){ //这里需要记录日志
				logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务回滚异常", je);
			}
		}
	}	

	/**
	 * 取得数据库连接事务对象.
	 * 
	 * @return JBOTransaction 提供作为事务控制的抽象. 用于在对象持久中定义一个事务控制器 
	 */
	@SuppressWarnings("deprecation")
	public JBOTransaction getTx() throws Exception {
		// A transaction already stored under "LocalTransaction" is reused and isNewTX is left as
		// it is. Only when none is stored is one created, stored back and marked new.
		if (this.tx == null) {
			this.tx = (JBOTransaction)this.get("LocalTransaction");
		}
		if (this.tx == null) {
			this.tx = JBOFactory.getFactory().createTransaction();
			this.set("LocalTransaction", this.tx);
			isNewTX = true;
		}
		return this.tx;
	}
	/**
	 * 设置数据库连接事务对象.
	 * 
	 * @param tx
	 *            JBOTransaction
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public void setTx(JBOTransaction tx) throws Exception {
		// A null argument creates a fresh transaction and marks it new. A non-null one is stored
		// and leaves isNewTX unchanged.
		if (tx == null) {
			tx = JBOFactory.getFactory().createTransaction();
			isNewTX = true;
		}
		this.set("LocalTransaction", tx);
		this.tx = tx;
	}
	/**
	 * 取得数据库操作对象
	 * @return Transaction
	 */
	public Transaction getSqlca() {
		// Read from the "Sqlca" entry only while the field is null. After that the cached value is
		// used, so a later change to the entry is seen only through setSqlca.
		if( Sqlca == null )
			Sqlca = (Transaction)this.get("Sqlca");
		return Sqlca;
	}
	/**
	 * 设置数据库操作对象
	 * @param sqlca Transaction
	 * @throws Exception 
	 */
	public void setSqlca(Transaction sqlca) throws Exception {
		this.set("Sqlca", sqlca);
		this.Sqlca = sqlca;
	}

	/**
	 * 判断是否是新开的事务
	 */
	public boolean isNewTX() {
		return isNewTX;
	}

	/**
	 * 设置是否是新开的事务
	 * @param isNewTX
	 */
	public void setNewTX(boolean isNewTX) {
		this.isNewTX = isNewTX;
	}
	/**
	 * The users who may handle the current task: the handlers of the open rows its submission
	 * created for this phase (pool or vote members) and the users and role holders related to them
	 * in FLOW_USER_RELA, each once.
	 */
	@Override
	public String[] getCurOptionalUsers(String processDefID,String nextAction, String taskID, String curUserID)
			throws Exception {
		FlowTask task = flowTask(taskID);
		JBOTransaction t = getSqlca();
		// Selects the task's own row plus the open rows (EndTime null) that share its
		// RelativeSerialNo, flow and phase, in SerialNo order.
		List<BizObject> rows = task.getFtManager().createQuery("select SerialNo,UserID from O where SerialNo=:SerialNo or (RelativeSerialNo=:RelativeSerialNo"
				+ " and FlowNo=:FlowNo and PhaseNo=:PhaseNo and EndTime is null) order by SerialNo").setParameter("SerialNo", taskID)
				.setParameter("RelativeSerialNo", task.RelativeSerialNo).setParameter("FlowNo", task.FlowNo).setParameter("PhaseNo", task.PhaseNo).getResultList(false);
		// LinkedHashSet keeps first-seen order and drops repeats. For example, row users U1 and U2
		// plus a relation to U1 give [U1, U2].
		LinkedHashSet<String> users = new LinkedHashSet<String>();
		for(BizObject row : rows){
			String user = row.getAttribute("UserID").getString();
			// Blank user ids and ids starting with "*" are skipped, but each row's relations and
			// roles are still read.
			if(!StringX.isSpace(user) && !user.startsWith("*")) users.add(user);
			String serialNo = row.getAttribute("SerialNo").getString();
			for(BizObject r : JBOFactory.getBizObjectManager(t, "jbo.sys.FLOW_USER_RELA").createQuery("select UserID from O where TaskID=:TaskID and UserID is not null")
					.setParameter("TaskID", serialNo).getResultList(false))
				users.add(r.getAttribute("UserID").getString());
			// Role holders are taken only where Status is '1', and only for roles that
			// FLOW_USER_RELA links to this row's SerialNo.
			for(BizObject r : JBOFactory.getBizObjectManager(t, "jbo.sys.USER_ROLE").createQuery("select UserID from O where Status='1' and RoleID in"
					+ " (select RoleID from jbo.sys.FLOW_USER_RELA where TaskID=:TaskID) order by UserID").setParameter("TaskID", serialNo).getResultList(false))
				users.add(r.getAttribute("UserID").getString());
		}
		return users.toArray(new String[0]);
	}
	@Override
	public ProcessObject commitVote(String processDefID, String processInstID,
			String taskID, String userID, String voteOpinion,
			String nextOpinion, String objects) throws Exception {
		return null;
	}
	@Override
	public BufferedImage getFlowGraph(String processDefID, String taskID)
			throws Exception {
		return null;
	}
	@Override
	public BufferedImage getFlowGraph(String processDefID, String taskID,
			String[] hisActivities) throws Exception {
		return null;
	}
	@Override
	public String addVote(String processDefID, String taskID, String users)
			throws Exception {
		return null;
	}
	@Override
	public String removeVote(String processDefID, String taskID, String users)
			throws Exception {
		return null;
	}
	@Override
	public String getTask(String processDefID, String taskID) {
		return null;
	}
	@Override
	public String takeTaskFromPool(String processDefID, String taskID,
			String userID) throws Exception {
		return null;
	}
	@Override
	public String setProcessObject(String taskID, String ObjectName,
			String ObjectValue) throws Exception {
		return null;
	}
	/**
	 * The roles of the handlers offered for choice nextAction: the role of each "user name role
	 * rolename" entry and each "@role" entry, once each, joined by ","; "" when only users are offered.
	 */
	@Override
	public String getNextOptionalRole(String processDefID, String nextAction,
			String taskID) throws Exception {
		LinkedHashSet<String> roles = new LinkedHashSet<String>();
		for(String entry : flowTask(taskID).getActionList(nextAction)){
			String[] words = entry.trim().split("\\s+");
			// Text after the first '|' is used; with no '|', indexOf gives -1 and the whole word
			// is kept. Example entries "0|U1 Ann R01", "@R02" and "U3 Bob" give the result
			// "R01,R02".
			String first = words[0].substring(words[0].indexOf('|') + 1);
			if(first.startsWith("@")) roles.add(first.substring(1));
			else if(words.length >= 3) roles.add(words[2]);
		}
		return String.join(",", roles);
	}
	/**
	 * The phase task taskID came from. A task at a JOIN phase came from several branches, so its
	 * previous activity is not unique: "". A first task has none: null.
	 */
	@Override
	public String getPreActivity(String processDefID, String taskID,
			String activityID) throws Exception {
		FlowTask task = flowTask(taskID);
		// String.valueOf turns a null NodeType into "null", so a missing type is not treated as
		// JOIN.
		if("JOIN".equalsIgnoreCase(String.valueOf(task.RelativeFlowPhase.NodeType).trim())) return "";
		// A task with an empty RelativeSerialNo returns null. Otherwise the earlier task is loaded
		// and its PhaseNo returned; activityID plays no part.
		return StringX.isEmpty(task.RelativeSerialNo) ? null : flowTask(task.RelativeSerialNo).PhaseNo;
	}
	/** The choices of the task as the three-argument form gives them; the objects do not change them. */
	@Override
	public Map<String, String> getTaskActions(String processDefID,
			String taskID, String userID, String objects) throws Exception {
		return getTaskActions(processDefID, taskID, userID);
	}
	@Override
	public String getCurrentTaskID(String processDefID, String processInstID)
			throws Exception {
		return null;
	}

}
