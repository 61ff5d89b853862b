/*
 * Implements the process service on top of the flow engine's FlowTask and FlowPhase classes and
 * the flow catalog, flow model and work item tables. startProcessInst reads a flow's initial phase
 * and that phase's name and type to build a ProcessObject whose instance and task IDs are empty.
 * The task operations (actions, next users, commit, next phase names, withdraw, takeback) each
 * fetch the database session through getSqlca, reject a null one and wrap the task ID in a
 * FlowTask. The session and the JBO transaction are cached in fields and also kept in the
 * inherited store under "Sqlca" and "LocalTransaction". The bom, query and bo fields are
 * overwritten by each call that uses them. Many interface methods here return null or an empty
 * result without doing any work.
 */
package com.velvora.biz.process.impl;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.log.Log;
import com.velvora.awe.util.ASResultSet;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.AbstractProcessService;
import com.velvora.biz.process.data.ProcessObject;
import com.velvora.biz.process.data.TaskListCatalog;
import com.velvora.biz.process.util.PSUserObject;
import com.velvora.biz.workflow.FlowPhase;
import com.velvora.biz.workflow.FlowTask;
import com.velvora.context.ASUser;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程接口，通过流程引擎的实现
 */
public class ALSProcessService extends AbstractProcessService{

	//流程相关表
	private static final String FLOW_CATALOG_JBO = "jbo.sys.FLOW_CATALOG";
	private static final String FLOW_MODEL_JBO = "jbo.sys.FLOW_MODEL";
	private static final String PROCESS_INST_JBO = "jbo.sys.PROCESS_INST";
	private static final String PROCESS_WORKITEM_JBO = "jbo.sys.PROCESS_WORKITEM";
	
	/**
	 * Database session for SQL and FlowTask calls, filled lazily from the inherited "Sqlca" entry
	 * by getSqlca or set directly by setSqlca.
	 */
	private Transaction Sqlca = null;
	/**
	 * JBO transaction, taken from the "LocalTransaction" entry or created by getTx or setTx.
	 */
	private JBOTransaction tx = null;
	/**
	 * True only when this service created tx, and commitTx and rollbackTx act only then, so a
	 * transaction shared by a caller is left to that caller.
	 */
	private boolean isNewTX = false;		//是否使用本地的Transaction标记
	private JBOFactory factory = JBOFactory.getFactory();
	/**
	 * Scratch JBO objects reused by getUnfinishedTaskNo and withdraw, so each call replaces the
	 * values left by the previous one.
	 */
	private BizObjectManager bom = null;
	private BizObjectQuery query = null;
	private BizObject bo = null;
	private Log logger = ARE.getLog(this.getClass());

	/**
	 * 读取流程的初始阶段信息，返回流程实例对象（实例编号与任务编号为空）
	 * <ul>
	 * <li>处理过程实例描述等于流程定义编号</li>
	 * </ul>
	 */
	@Override
	public List<ProcessObject> startProcessInst(String processDefID, String userID, String objects) throws Exception {
		// Empty-string defaults remain whenever a query below finds no row.
		String sUserName = "",sOrgID = "",	sOrgName = "",sFlowName = "",sPhaseName = "";
		String sPhaseType = "",	sPhaseNo = "",sObjectNo = "",sObjectType = "",sApplyType = "";
		
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();

		try {
			Sqlca=this.getSqlca();
			//根据流程定义ID，获得初始状态编号
			String flowCatalogTable=SqlObject.getTable(FLOW_CATALOG_JBO);
			// Reads the catalog row for the flow number to get the initial phase and flow name,
			// and only the first row is used.
			String sql =new StringBuilder().append("select InitPhase,FlowName from ").append(flowCatalogTable)
					.append(" where FlowNo = :FlowNo").toString();
			ASResultSet rs = Sqlca.getASResultSet( new SqlObject(sql).setParameter("FlowNo", processDefID));
			if (rs.next()){
				sPhaseNo = rs.getString("InitPhase");
				sFlowName = rs.getString("FlowName");
			}
			// The statement is closed before rs is reused for the flow model query.
			rs.getStatement().close();
			// A missing or blank initial phase stops the start before the user lookup, and the
			// catch below rewraps this message with its own prefix.
			if (sPhaseNo == null || sPhaseNo.trim().equals("")) {
				logger.error("审批流程" + processDefID + "没有初始化阶段编号");
				throw new Exception("审批流程" + processDefID + "没有初始化阶段编号");
			}

			//获得业务主键信息
			if (objects == null||"".equals(objects)){
				logger.error("com.velvora.biz.process.impl.ALSProcessService.startProcessInst: RelativeData not set ObjectNo/ObjectType!");
				throw new Exception("com.velvora.biz.process.impl.ALSProcessService.startProcessInst: RelativeData not set ObjectNo/ObjectType!");
			}
			
			//获得用户信息
			PSUserObject user = PSUserObject.getUser(userID);
			sUserName = user.getUserName();
			sOrgID = user.getOrgID();
			sOrgName = user.getOrgName();
			
			//获得初始阶段阶段名称
			sql = new StringBuilder().append("select PhaseName,PhaseType from ")
					.append(SqlObject.getTable(FLOW_MODEL_JBO))
					.append(" where FlowNo = :FlowNo and PhaseNo = :PhaseNo")
					.toString();
			// The phase name and type come from the model row that matches both the flow number
			// and the initial phase, and without such a row they stay empty.
			rs = Sqlca.getASResultSet( new SqlObject(sql)
								.setParameter("FlowNo", processDefID)
								.setParameter("PhaseNo", sPhaseNo));
			if (rs.next()){
				sPhaseName = rs.getString("PhaseName");
				sPhaseType = rs.getString("PhaseType");
			}
			rs.getStatement().close();
			
			//生产流程实例对象
			ProcessObject po = new ProcessObject();
			po.setProcessDefID(processDefID);
			po.setProcessDefName(sFlowName);
			po.setProcessInstID("");
			po.setActivityID(sPhaseNo);
			po.setActivityName(sPhaseName);
			po.setTaskID("");	
			po.setUserID(userID);
			po.setMilestone(sPhaseType);
			po.setObjectDescribe(processDefID);
			processObjects.add(po);
		} catch (JBOException e) {
			logger.debug("流程启动时出错"+e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("流程启动时出错"+e.getMessage(),e);
		} catch (Exception e) {
			logger.debug("流程启动时出错"+e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("流程启动时出错"+e.getMessage(),e);
		}
		return processObjects;
	}
	
	@Override
	public String[] getCurOptionalUsers(String processDefID, String nextAction,
			String taskID, String curUserID) throws Exception {
		return null;
	}

	@Override
	public ProcessObject commitVote(String processDefID, String processInstID,
			String taskID, String userID, String voteOpinion,
			String nextOpinion, String objects) throws Exception {
		return null;
	}

	/**
	 * 删除处理过程实例
	 * <ul>
	 * <li><strong>默认</strong>不删除，直接返回成功</li>
	 * </ul>
	 */
	@Override
	public String deleteProcessInst(String processInstID) throws Exception {
		return "SUCCESS";
	}

	/**
	 * 获取未完成的有效任务编号SerialNo，找不到时返回空串
	 */
	@Override
	public String getUnfinishedTaskNo(String processInstID,
			String processDefID, String activityID, String userID) {
		
		// An empty string is returned both when no item matches and when a JBOException occurs,
		// which is only logged and not rethrown.
		String taskNo = "";
		try {
			bom = factory.getManager(PROCESS_WORKITEM_JBO);
			// An open work item is one for this instance, phase and user whose EndTime,
			// PhaseAction and PhaseOpinion1 are each null or a single space.
			query = bom.createQuery("ProcessInstNo=:ProcessInstNo and PhaseNo=:PhaseNo and UserID=:UserID and " +
					"(EndTime is null or EndTime = ' ') and " +
					"(PhaseAction is null or PhaseAction = ' ') and (PhaseOpinion1 is null or PhaseOpinion1 = ' ')")
					.setParameter("ProcessInstNo", processInstID)
					.setParameter("PhaseNo", activityID)
					.setParameter("UserID", userID);
			bo = query.getSingleResult(false);
			if(bo!=null){
				taskNo = bo.getAttribute("SerialNo").getString();
			}
		} catch (JBOException e) {
			logger.debug("获取任务编号出错"+e.getMessage(),e);
		}
		return taskNo;
	}

	/**
	 * 获取提交动作列表，动作名称同时作为键和值
	 */
	@Override
	public Map<String,String> getTaskActions(String processDefID, String taskID, String userID) throws Exception {
		// Each choice is both key and value, so duplicate choices collapse into one entry and the
		// HashMap does not keep the list order.
		Map<String,String> actions = new HashMap<String,String>();
		try {
			Sqlca = this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			// FlowTask loads the task through Sqlca and supplies the choice list for this task.
			FlowTask flowTask = new FlowTask(taskID,Sqlca);
			String[] choiceList = flowTask.getChoiceList();
			for(int i=0;i<choiceList.length;i++){
				String choice = choiceList[i];
				actions.put(choice,choice);
			}
		} catch (Exception e) {
			logger.debug("取得提交动作列表出错"+e.getMessage(),e);
			throw new Exception("取得提交动作列表出错"+e.getMessage(),e);
		}
		return actions;
	}
	
	/**
	 * 取得提交动作的下一参与者
	 */
	@Override
	public String[] getNextOptionalUsers(String processDefID,
			String nextAction, String taskID, String curUserID)	throws Exception {
		// The result is whatever FlowTask.getActionList returns for nextAction, because any
		// failure is thrown rather than returned.
		String[] optionList = null;
		try {
			Sqlca = this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			FlowTask flowTask = new FlowTask(taskID,Sqlca);
			optionList = flowTask.getActionList(nextAction);
		} catch (Exception e) {
			logger.debug("取得下一阶段动作列表出错"+e.getMessage(),e);
			throw new Exception("取得下一阶段动作列表出错"+e.getMessage(),e);
		}
		
		return optionList;
	}

	/**
	 * 通过任务 通过动作提交流程
	 * 
	 * @return 空的流程对象列表
	 */
	@Override
	public List<ProcessObject> commitProcessInst(String processDefID,String processInstID, String taskID, String nextAction,
												 String nextOpinion, String objects) throws Exception {
		// The list is always returned empty, so callers learn of a failed commit only through the
		// exception.
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		try {
			Sqlca = this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			//提交流程
			FlowTask flowTask = new FlowTask(taskID,Sqlca);
			flowTask.commitAction(nextOpinion,nextAction);
		} catch (Exception e) {
			logger.debug("提交流程出错"+e.getMessage(),e);
			throw new Exception("提交流程出错"+e.getMessage(),e);
		}
		return processObjects;
	}

	/**
	 * 
	 * 功能说明：获取下一阶段名称信息
	 */
	public String getNextActivityName(String processDefID,
			String processInstID, String taskID, String nextAction,String nextOpinion)
			throws Exception {
		// The result is "下一阶段: " followed by each next phase name and a ';'. For example, phases A
		// and B give "下一阶段: A;B;", and no phases give "下一阶段: ".
		String sPhaseInfo ="",sNextPhaseName = "",sNextPhaseNameStr = "";
		try {
			Sqlca = this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			FlowTask flowTask = new FlowTask(taskID,Sqlca);
			FlowPhase[] sFlowPhase = flowTask.getNextFlowPhase(nextOpinion,nextAction);
			for (int i = 0; i < sFlowPhase.length; i++) {
				FlowPhase flowPhase = sFlowPhase[i];
				sNextPhaseName = flowPhase.PhaseName;
				sNextPhaseNameStr = sNextPhaseNameStr + sNextPhaseName + ";";   
			}
			sPhaseInfo = "下一阶段:";
			sPhaseInfo = sPhaseInfo + " " + sNextPhaseNameStr;
		} catch (Exception e) {
			logger.debug("取得下一阶段名称出错"+e.getMessage(),e);
			throw new Exception("取得下一阶段名称出错"+e.getMessage(),e);
		}
		return sPhaseInfo;
	}
	
	/**
	 * 获取用户工作清单目录
	 */
	@Override
	public List<TaskListCatalog> getUserTaskListCatalog(String userID,String processDefID) {
		// Returns null, so callers receive no catalog from this implementation.
		return null;
	}

	/**
	 * 通过用户ID,流程定义号,里程碑类型,阶段号,获得流程实例数组 
	 */
	public String[] getUserProcessInstList(String processDefID,  String activityID,
			String milestone, String userID) {
		return null;
	}

	@Override
	public List<ProcessObject> withdraw(String processDefID, String processInstID, String taskID, String nextAction,
			String nextOpinion, String objects, String userID) throws Exception {
		
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		try {
			Sqlca=this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			// Joining Sqlca to the JBO transaction lets the takeBack changes and the work item
			// reread share one transaction. If getTx had to create it, this service owns it and
			// commits it below.
			this.getTx().join(Sqlca);
			
			ASUser curUser = ASUser.getUser(userID,Sqlca);
			FlowTask curTask = new FlowTask(taskID,Sqlca);
			// Only the exact message "收回完成" counts as success. Any other message rolls back and
			// throws.
			String sReturnMessage = curTask.takeBack(curUser).getReturnMessage();

			if(!sReturnMessage.equals("收回完成")){
				logger.error("com.velvora.biz.process.impl.ALSProcessService.withdraw: 收回流程出错 "+sReturnMessage);
				this.rollbackTx();
				throw new Exception("com.velvora.biz.process.impl.ALSProcessService.withdraw: 收回流程出错 "+sReturnMessage);
			}
			
			//获得收回后的任务信息
			bom = factory.getManager(PROCESS_WORKITEM_JBO);
			this.getTx().join(bom);
			query = bom.createQuery("SerialNo=:SerialNo").setParameter("SerialNo", taskID);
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
			// Commits only when this service created the transaction, and a commit failure is
			// rethrown into the handler below.
			this.commitTx();
		} catch (Exception e) {
			// Also catches commit failures from commitTx. The repeated rollback is limited to an
			// owned transaction, and its errors are only logged.
			logger.debug("收回流程出错"+e.getMessage(),e);
			this.rollbackTx();
			throw new Exception("收回流程出错"+e.getMessage(),e);
		}
		
		return processObjects;
	}

	@Override
	public List<ProcessObject> takeback(String processDefID, String processInstID,
			String taskID, String nextAction, String nextOpinion,
			String objects, String userID) throws Exception {
		List<ProcessObject> processObjects = new ArrayList<ProcessObject>();
		try {
			Sqlca = this.getSqlca();
			if (Sqlca == null) {
				throw new Exception("******************* Sqlca is null. But it is needed! **********************");
			}
			// Unlike withdraw, this path neither joins nor commits the JBO transaction, so its
			// changes go only through Sqlca.
			ASUser curUser = ASUser.getUser(userID,Sqlca);
			
			FlowTask curTask = new FlowTask(taskID,Sqlca);
			
			// A refusal from cancel (any message other than "退回完成") is thrown as a failure.
			//删除退回流程中经过的任务
			String sReturnMessage = curTask.cancel(curUser).getReturnMessage();
			if(!"退回完成".equals(sReturnMessage)){
				throw new Exception("com.velvora.biz.process.impl.ALSProcessService.takeback: 退回流程出错 "+sReturnMessage);
			}
		} catch (Exception e) {
			logger.debug("退回流程出错"+e.getMessage(),e);
			throw new Exception("退回流程出错"+e.getMessage(),e);
		}	
		return processObjects;
	}
	
	/**
	 * 增加投票或会签人
	 * @param processDefID	流程定义号
	 * @param taskID		任务号
	 * @param users	增加用户信息[ProcessUserName#ProcessUserID;]
	 */
	@Override
	public String addVote(String processDefID, String taskID, String users) throws Exception {
		// Returns null without adding any voter.
		return null;
	}

	/**
	 * 删除投票或会签人
	 * @param processDefID	流程定义号
	 * @param taskID		任务号
	 * @param users	删除用户信息[ProcessUserName#ProcessUserID;]
	 */
	@Override
	public String removeVote(String processDefID, String taskID, String users)throws Exception {
		// Returns null without removing any voter.
		return null;
	}
	
	
	public String getTask(String processDefID, String taskID)
	{
		return null;
	}

	/**
	 * 任务取任务号
	 * @param processDefID
	 * @param taskID
	 * @param userID
	 * @return
	 */
	@Override
	public String takeTaskFromPool(String processDefID, String taskID,
			String userID) throws Exception {
		return null;
	}

	/**
	 * 向工作流实体添加（更新）数据
	 * @param taskID
	 * @param ObjectName
	 * @param ObjectValue
	 */
	@Override
	public String setProcessObject(String taskID, String ObjectName, String ObjectValue) throws Exception {
		return null;
	}
	
	/**
	 * 获得后续阶段的可选角色类型
	 * @param processDefID 流程定义号
	 * @param nextAction 动作
	 * @param taskID 任务号
	 * @throws Exception
	 */
	@Override
	public String getNextOptionalRole(String processDefID, String nextAction,
			String taskID) throws Exception {
		return null;
	}

	public String[] getCoordinatesByDef(String processDefID,
			String runtimeDefinitionID, String phaseNo) throws Exception {
		return null;
	}

	/**
	 * Returns null, so no current task is resolved for the instance.
	 */
	@Override
	public String getCurrentTaskID(String processDefID, String processInstID)
			throws Exception {
		return null;
	}

	/**
	 * This four-argument overload returns null, unlike the three-argument getTaskActions, which
	 * builds its map from FlowTask.
	 */
	@Override
	public Map<String, String> getTaskActions(String processDefID,
			String taskID, String userID, String objects) throws Exception {
		return null;
	}

	public String getFlowProperty(String processDefID, String taskID,
			String statePropertyId) throws Exception {
		return null;
	}

	/**
	 * 获得提交后流程的状态
	 */
	@Override
	public String getNextState(String processDefID, String processInstID,
			String taskID, String nextAction, String nextOpinion)
			throws Exception {
		return null;
	}

	@Override
	public String getActivityProperty(String processDefID, String taskID, String activityID, String property) {
		return null;
	}

	/**
	 * Returns null without restoring anything.
	 */
	@Override
	public String restoreTask(String processDefID, String taskID) throws Exception {
		return null;
	}

	/**
	 * 恢复结束的流程任务
	 * @param processDefID 流程定义号
	 * @param processInstID 流程实例号
	 */
	public String restoreEndTask(String processDefID, String processInstID) throws Exception
	{
		return null;
	}

	private void commitTx() throws JBOException{
		// Commits only a transaction this service owns (isNewTX); a shared one is left to its
		// owner. If commit fails, a rollback is attempted and the commit failure is rethrown, so
		// the caller (withdraw) fails instead of returning normally.
		if(tx!=null&&isNewTX){
			try {
				tx.commit();
			} catch (JBOException e) {
				try {
					tx.rollback();
					logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务提交异常",e);
				} catch (JBOException je) {
					logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务回滚异常",je);
				}
				throw e;
			}
		}
	}
	/**
	 * Acts only on an owned transaction. Rollback errors are logged and swallowed so that the
	 * caller's own exception is the one propagated.
	 */
	private void rollbackTx(){
		if(isNewTX&&tx!=null){
			try {
				tx.rollback();
			} catch (JBOException je) {
				logger.debug("com.velvora.biz.process.impl.ALSProcessService.commitTx:事务回滚异常",je);
			}
		}
	}

	/**
	 * Lookup order is the cached field, then the "LocalTransaction" entry, then a newly created
	 * transaction. Only the new one is stored back and marks this service as owner, and a
	 * transaction found in the entry leaves isNewTX unchanged.
	 */
	public JBOTransaction getTx() throws Exception {
		if(tx==null){
			tx = (JBOTransaction)this.get("LocalTransaction");
		}
		if(tx==null){
			tx = JBOFactory.getFactory().createTransaction();
			this.set("LocalTransaction", tx);
			isNewTX = true;
		}
		return tx;
	}
	/**
	 * A null argument creates a fresh transaction and marks ownership. A non-null one is stored
	 * without changing isNewTX, so setNewTX decides whether commitTx and rollbackTx act on it.
	 */
	public void setTx(JBOTransaction tx) throws Exception {
		if(tx==null){
			tx = JBOFactory.getFactory().createTransaction();
			isNewTX = true;
		}
		this.set("LocalTransaction", tx);
		this.tx = tx;
	}
	
	/**
	 * The session is cached after the first non-null lookup. While the "Sqlca" entry is absent the
	 * field stays null, the lookup repeats on each call, and the task methods throw.
	 */
	public Transaction getSqlca() {
		if(Sqlca==null){
			Sqlca = (Transaction)this.get("Sqlca");
		}
		return Sqlca;
	}

	/**
	 * Stored both in the inherited store and in the field, so later getSqlca calls return it
	 * without another lookup.
	 */
	public void setSqlca(Transaction sqlca) throws Exception {
		this.set("Sqlca", sqlca);
		Sqlca = sqlca;
	}

	public boolean isNewTX() {
		return isNewTX;
	}
	/**
	 * Overrides the ownership flag: false makes commitTx and rollbackTx do nothing, and true lets
	 * them commit or roll back even a supplied transaction.
	 */
	public void setNewTX(boolean isNewTX) {
		this.isNewTX = isNewTX;
	}


}
