/*
 * Gives callers one entry point into the workflow engine: each method either builds a FlowTask,
 * FlowPhase or FlowObject and delegates to it, or runs JBO queries directly against the
 * FLOW_OBJECT, FLOW_TASK, FLOW_OPINION and FLOW_MODEL classes. Tasks are found by serial number,
 * and opinions and follow-on tasks are tied back to them through the task serialNo and
 * RelativeSerialNo columns. The class holds no state apart from one constant, and most methods
 * work inside the transaction they are given, though a few fetch managers without one. Results are
 * mostly coded strings such as "0", "yes"/"no", "Y"/"N", or lists separated by "@" and "|". An
 * opinion must exist before commitAction will commit a task, and fetchTask and returnTaskToPool
 * move pool tasks between INPOOL, SELECT, NOTSELECT and POOL2.
 */
package com.velvora.biz.workflow;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.awe.util.DateXHelp;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;
import com.velvora.dict.als.manage.NameManager;

import java.util.List;
import java.util.Map;

/**
 * 流程引擎入口类
 */
public class FlowService {

	/**
	 * Flow parameter key that returnTaskAndSetUser sets on the task before calling returnTask, but
	 * only when a target user is given.
	 */
	public static final String BACK_TO_USER = "BACK_TO_USER";
	
	/**
	 * 初始业务流程,根据业务类型，自动初始化该业务的所有流程
	 * @param applyType 业务类型
	 * @param objectNo 业务编号
	 * @param userId 当前客户经理
	 * @param tx 数据库连接事务
	 * @return 新建的业务流程对象集合
	 */
	public Map<String,BizObject> initFlow(String applyType,String objectNo,String userId,JBOTransaction tx) throws Exception{
		// Creation is fully delegated; the returned map holds the flow objects that
		// FlowObject.CreateInstance builds for this business type and number.
		return FlowObject.CreateInstance(applyType, objectNo, userId,tx);
	}
	
	/**
	 * 删除流程
	 * @param objectNo 业务编号
	 * @param objectType 业务类型
	 * @param trans 数据库事务连接
	 */
	public void delete(String objectNo,String objectType,JBOTransaction trans) throws Exception{
		// Exactly one of these two is set, based on the runtime type of trans; if trans is null,
		// neither is set and the method deletes nothing.
		Transaction sqlca = null;
		JBOTransaction tx = null;
		// Transaction is tested first, so a Transaction argument always takes the plain-SQL path.
		if(trans instanceof Transaction){
			sqlca = (Transaction)trans;
		}else if(trans instanceof JBOTransaction){
			tx = trans;
		}
		if(sqlca!=null){
			// The flow object, its tasks and its opinions are removed in that order, all with the
			// same ObjectNo/ObjectType filter; SqlObject.getTable resolves the table for each JBO
			// class name used in the raw SQL.
			sqlca.executeSQL(new SqlObject("delete from "+SqlObject.getTable("jbo.sys.FLOW_OBJECT")
												+" where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
												.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo));
			sqlca.executeSQL(new SqlObject("delete from "+SqlObject.getTable("jbo.sys.FLOW_TASK")
					+" where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
					.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo));
			sqlca.executeSQL(new SqlObject("delete from "+SqlObject.getTable("jbo.sys.FLOW_OPINION")
					+" where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
					.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo));
		}else if(tx!=null){
			// JBO path: the same three deletes are written as JBO queries on class O of each
			// manager and run through the JBO transaction.
			BizObjectManager foManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OBJECT");
			BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
			BizObjectManager opinionManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION");
			
			foManager.createQuery("delete from O where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
			.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).executeUpdate();
			ftManager.createQuery("delete from O where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
			.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).executeUpdate();
			opinionManager.createQuery("delete from O where ObjectNo =:ObjectNo and ObjectType =:ObjectType")
			.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).executeUpdate();
		}
	}
	
	/** 
     * 流回:对已处理完毕的任务执行流回. 
     * @param ftSerialNo 被流回任务的tasksn 
     * @return  
     * 0：成功 
     * 其他：错误信息  
     */  	
	public String takeBack(String ftSerialNo, JBOTransaction trans) throws Exception {		
		// FlowTask performs the take-back; a return code of 0 becomes the string "0" and any other
		// code becomes the message text, so callers test the result against "0".
		FlowTask ft = new FlowTask(ftSerialNo, trans); 
		ReturnMessage rMessage = ft.takeBack();	
		ARE.getLog(getClass()).trace("流回流程的返回信息：返回代码-"+rMessage.getReturnCode()+",返回信息-"+rMessage.getReturnMessage());
		if(rMessage.getReturnCode()==0){
			return "0";
		}else{
			return rMessage.getReturnMessage();
		}
	}

	
	/**
	 * 流回:根据业务编号取该用户最近完成的任务流回
	 * @param objectNo
	 * @param objectType
	 * @param flowNo
	 * @param userID
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String takeBack(String objectNo, String objectType,String flowNo,String userID, JBOTransaction tx) throws Exception{
		// Finds the user's most recent finished task for this object and flow, checks that nothing
		// downstream has been acted on, and then delegates to takeBack(serialNo, tx).
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
		BizObjectManager fpManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION");
		
		String taskSerialNo = "";
		String forkNo = "";
		// Picks the user's latest completed task; its serialNo is the value later tasks carry as
		// RelativeSerialNo, and the checks below rely on that link.
		BizObject bo = ftManager.createQuery("select serialNo,forkNo from O  where objectType=:objectType and objectNo=:objectNo and flowNo=:flowNo and userID=:userID and endTime is not null order by beginTime desc")
		.setParameter("objectType",objectType).setParameter("objectNo", objectNo).setParameter("flowNo", flowNo).setParameter("userID", userID).getSingleResult(false);
		if(bo!=null){
			taskSerialNo = bo.getAttribute("serialNo").getString();
			forkNo = bo.getAttribute("forkNo").getString();
		}else{
			// When the user has no finished task there is nothing to take back, and this is
			// reported as "0", the same value as a success.
			return "0";
		}
		
		//如果后续流程已经签署意见，则无法流回！
		int iSize = fpManager.createQuery("select O.serialNo from O,jbo.sys.FLOW_TASK FT where O.serialNo=FT.serialNo and FT.RelativeSerialNo =:RelativeSerialNo  ")
		.setParameter("RelativeSerialNo", taskSerialNo).getTotalCount();
		if(iSize>0){
			throw new FlowException(FlowException.S1009_FLOW_PHASE_OPINION_SIGNED);
		}
		
		// The fork checks apply only when the task ran inside a parallel branch; a task with an
		// empty forkNo goes straight to the take-back.
		if(!StringX.isEmpty(forkNo)){
			
			// Looks for the join node spawned from this task in state WAIT or JOIN; if there is
			// none, all fork checks are skipped.
			BizObject joinNode = ftManager.createQuery("select serialNo,endTime,forkState from O where objectType=:objectType and objectNo=:objectNo  and relativeSerialNo=:relativeSerialNo and forkState in('WAIT', 'JOIN') ")
			.setParameter("objectType",objectType).setParameter("objectNo", objectNo).setParameter("relativeSerialNo",taskSerialNo).getSingleResult(false);
			if(joinNode!=null){
				String forkState = joinNode.getAttribute("forkState").getString();
				String endTime = joinNode.getAttribute("endTime").getString();
				String joinNodeSerialNo = joinNode.getAttribute("serialNo").getString();
				
				// A JOIN node blocks the take-back once it has been submitted (S1010) or once
				// anyone has signed an opinion on it (S1009).
				if("JOIN".equals(forkState)){
					if(!StringX.isEmpty(endTime)){
						throw new FlowException(FlowException.S1010_FLOW_PHASE_SUBMITTED);
					}
					BizObject _op = fpManager.createQuery("select O.serialNo from O,jbo.sys.FLOW_TASK FT where O.serialNo=FT.serialNo and FT.serialNo=:serialNo")
					.setParameter("serialNo", joinNodeSerialNo).getSingleResult(false);
					if(_op!=null){
						throw new FlowException(FlowException.S1009_FLOW_PHASE_OPINION_SIGNED);
					}
				}else{
					// In WAIT state nothing is checked while the join node is unfinished; once it
					// has an endTime, the sibling branches are inspected.
					if(!StringX.isEmpty(endTime)){	//当前并行分支已经结束处理时，判断是否已经执行完回流点到当前节点的最新的那个分支
						//1[查找当前这个节点的allForkno] 
						BizObject _fork = ftManager.createQuery("select allForkNo from O where objectType=:objectType and objectNo=:objectNo and allForkNo is not null and allForkNo like :forkNos ")
						.setParameter("objectType", objectType).setParameter("objectNo", objectNo).setParameter("forkNos","%"+forkNo+"%").getSingleResult(false);
						if(_fork!=null){
							String allForkNo = _fork.getAttribute("allForkNo").getString();
							// allForkNo holds branch numbers as a comma-separated list, so a value
							// like "F1,F2" gives two branches to check; the row itself was found
							// by a substring LIKE match on forkNo.
							String[] forkArr = allForkNo.split(",");
							
							//2[找到当前的forkNo最大的一个Node,看是否已经被执行]
							for(String _f:forkArr){
								BizObject maxFork = ftManager.createQuery("select max(serialNo) as v.maxSerialNo from O where objectType=:objectType and objectNo=:objectNo and forkNo=:forkNo ")
								.setParameter("objectType", objectType).setParameter("objectNo", objectNo).setParameter("forkNo", _f).getSingleResult(false);
								if(maxFork!=null){
									String maxSerialNo = maxFork.getAttribute("maxSerialNo").getString();
									// The highest serialNo in a branch stands for its latest task.
									// An opinion on a task created from it means the flow has
									// moved on: S1010 if that task has an endTime, otherwise
									// S1009. The first such branch throws, so later branches are
									// not examined.
									BizObject op = fpManager.createQuery("select FT.serialNo,FT.endTime from O,jbo.sys.FLOW_TASK FT where O.serialNo=FT.serialNo and FT.relativeSerialNo=:relativeSerialNo")
										.setParameter("relativeSerialNo", maxSerialNo).getSingleResult(false);
									if(op!=null){
										String tempEndTime = op.getAttribute("endTime").getString();
										if(!StringX.isEmpty(tempEndTime)){
											throw new FlowException(FlowException.S1010_FLOW_PHASE_SUBMITTED);
										}else{
											throw new FlowException(FlowException.S1009_FLOW_PHASE_OPINION_SIGNED);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		//流回操作
		return takeBack(taskSerialNo, tx);
	}
	
	/** 
     * 返回至上一阶段 
     * 
     * @param ftSerialNo 触发阶段任务的tasksn 
     * @return 
     * 0：成功 
     * 其他：错误信息 
     */ 
	public String backStep(String ftSerialNo,JBOTransaction tx) throws Exception {	

		ReturnMessage rMessage = null;
		// Same pattern as the serial-number takeBack: FlowTask.backStep does the work, only return
		// code 0 maps to "0", and any other code returns the message text.
		FlowTask ft = new FlowTask(ftSerialNo, tx); 				
		rMessage = ft.backStep();	
		
		ARE.getLog(getClass()).trace("退回前一步的返回信息：返回代码-"+rMessage.getReturnCode()+",返回信息-"+rMessage.getReturnMessage());
		if(rMessage.getReturnCode()==0){
			return "0";
		}else{
			return rMessage.getReturnMessage();
		}
	}
	
	/**
	 * 提交任务
	 * @param ftSerialNo   流程任务表编号
	 * @param sPhaseAction 执行动作
	 * @param sPhaseOpinion1  执行动作的意见
	 * @param sFlowState  流程状态
	 * @param trans  事务信息
	 * @return FlowPhase[] 返回流程对象集合 
	 * @throws Exception
	 */
	public FlowPhase[] commitAction(String ftSerialNo,String sPhaseAction,String sPhaseOpinion1,String sFlowState,JBOTransaction trans) throws Exception {
		FlowTask ft = new FlowTask(ftSerialNo,trans);

		// A task cannot be committed before an opinion row exists for it; isSignOpinion looks in
		// FLOW_OPINION under the task's serial number, and S1001 is thrown when none is found.
		if(!isSignOpinion(ftSerialNo,trans)){
			throw new FlowException(FlowException.S1001_FLOW_NO_OPINION,ftSerialNo);
		}
		
		// The caller's flow state is stored on this task object before commitAction is called on
		// the same object; the phases returned are whatever FlowTask.commitAction yields.
		ft.setFlowParam("FlowState",sFlowState);

		return ft.commitAction(sPhaseAction, sPhaseOpinion1);
	}
	
	/**
	 * 检测是否已经签署意见
	 * @param taskNo
	 * @param tx
	 * @return
	 * @throws JBOException
	 */
	public boolean isSignOpinion(String taskNo,JBOTransaction tx) throws JBOException{
		
		// An opinion row shares its serialNo with its task, so one row found under taskNo means an
		// opinion has been signed; no row gives false.
		BizObject bo = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION").createQuery("select serialNo from O where serialNo=:taskNo").setParameter("taskNo", taskNo).
						getSingleResult(false);
		
		if(bo!=null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 自由提交
	 * 
	 * @param ftSerialNo 提交意见的任务流水号  
	 * @param sPhaseAction       提交意见
	 * @param sPhaseNo   如果多个下一阶段需要通过该参数指定
	 * @throws Exception
	 */
	public void freeCommit(String ftSerialNo,String sPhaseAction,String sPhaseNo,JBOTransaction trans) throws Exception {
		 FlowTask ft = new FlowTask(ftSerialNo,trans);
		 // Nothing is returned; failures surface only as exceptions from the FlowTask constructor
		 // or from freeCommit.
		 ft.freeCommit(sPhaseAction, sPhaseNo);
	}
	
	/**
	 * 获取节点属性
	 * @param flowNo
	 * @param phaseNo
	 * @param trans
	 * @return
	 * @throws Exception
	 */
	public String getNodeProperty(String flowNo,String phaseNo,JBOTransaction trans) throws Exception {
		// Loads the phase definition for this flow and phase and returns only its NodeType;
		// isPoolSubmit and isMeeting test this value by substring.
		FlowPhase fp = new FlowPhase(flowNo, phaseNo, trans);
		return fp.NodeType;
	}
	
	/**
	 *  结束会议节点
	 */
	public void endMeetingTask(String ftSerialNo,JBOTransaction trans) throws Exception {
		
		 FlowTask ft = new FlowTask(ftSerialNo,trans);
		 // The task is finished with the current date-time and an empty second argument before its
		 // state changes; the MEETING guard in the update leaves tasks in any other state
		 // untouched, and VOTED is what coundContinue counts as done in COLLECT phases.
		 ft.finish(DateXHelp.getDateTimeString(), "");
		 
		 //将此任务的流程状态由MEETING修改为VOTED
		 ft.getFtManager().createQuery("update O set flowState='VOTED' where serialNo=:taskNo and flowState='MEETING' ").setParameter("taskNo",ftSerialNo).executeUpdate();
	}
	
	/** 
     * 会议节点继续通过. 
     * @param ftSerialNo 任务流水号  
     * @return N:不通过 Y：通过  
     * @throws Exception 
     */ 
	public String coundContinue(String ftSerialNo,JBOTransaction tx) throws Exception {
		String sRet = "";
		FlowTask ft = new FlowTask(ftSerialNo,tx);
		String continueCondition = ft.RelativeFlowPhase.ContinueCondition; 
		// The flow object is locked before any counts below are read.
		ft.lockFlowObject(false,false);// 锁定
		
		// An empty condition defaults to "1". A condition that does not start with "!" must parse
		// as a number, otherwise Double.valueOf throws NumberFormatException.
		if(StringX.isEmpty(continueCondition)) continueCondition = "1";
		
		if(!continueCondition.startsWith("!")){//ContinueCondition 为数字时，是指通过比例
			//通过比例是已完成的任务数（含当前任务）除以记录总数
			double ratio = Double.valueOf(continueCondition);//通过百分比
			
			//查询流程进程表 FLOW_TASK, 取已完成的流程进程记录数及流程进程记录总数
			String cntQuery = "select count(1) as V.cnt from O where relativeSerialNo=:relativeSerialNo and flowNo=:flowNo and phaseNo=:phaseNo and endTime is not null ";
			String totalCntQuery = "select count(1) as V.total from O where relativeSerialNo=:relativeSerialNo and flowNo=:flowNo and phaseNo=:phaseNo ";
			
			//多人重大，和多人普通
			if("COLLECT".equals(ft.FlowState)){   
				// COLLECT counts only VOTED tasks as done and only VOTED or MEETING tasks in the
				// total. MULTI narrows just the done count to MULTI rows. Any other state counts
				// every task of the phase.
				cntQuery+=" and flowState='VOTED' ";
				totalCntQuery+=" and flowState in('VOTED','MEETING') ";
			}else if("MULTI".equals(ft.FlowState)){
				cntQuery+=" and flowState='MULTI' ";
			}
			
			// Both counts cover the sibling tasks that share this task's RelativeSerialNo, flow
			// and phase.
			BizObject cntBo = ft.getFtManager().createQuery(cntQuery).setParameter("relativeSerialNo", ft.RelativeSerialNo)
											   .setParameter("flowNo", ft.FlowNo).setParameter("phaseNo", ft.PhaseNo).getSingleResult(false);
			
			BizObject totalCntBo = ft.getFtManager().createQuery(totalCntQuery).setParameter("relativeSerialNo", ft.RelativeSerialNo)
													 .setParameter("flowNo", ft.FlowNo).setParameter("phaseNo", ft.PhaseNo).getSingleResult(false);
			int cnt = cntBo.getInt("cnt");
			int total = totalCntBo.getInt("total");
			// The current task is counted as done by adding 1. Worked example: ratio 0.5, cnt 1,
			// total 3 gives 2/3 ≈ 0.67 > 0.5, so "Y". With the default ratio 1 the result is "Y"
			// only when cnt+1 exceeds total, and a total of 0 always gives "N".
			if(total>0){
				if((double)(cnt+1)/total > ratio)  return "Y";
			}
			
			return "N";
		}else{//ContinueCondition 为条件脚本
			// A condition starting with "!" is run as the phase's ContinueCondition script with
			// the task's constants; Y, Yes or True in any letter case become "Y", and anything
			// else becomes "N".
			sRet = ft.RelativeFlowPhase.executeScript("ContinueCondition", ft.getConstantList()).toString(); 
			if("Y".equalsIgnoreCase(sRet)||"Yes".equalsIgnoreCase(sRet)||"True".equalsIgnoreCase(sRet)){
				sRet="Y";
			}else{
				sRet="N";
			}
			return sRet;
		} 
	} 
	
	
	/**
	 * 根据用户ID获取当前用户的任务（池抽单）
	 * 抽单前任务状态为INPOOL，抽单后置为SELECT，同时将同阶段其他用户的任务状态置为NOTSELECT
	 * @param userID 用户ID
	 * @param flowNo 流程编号
	 * @param phaseNo 阶段编号
	 * @return 任务流水号
	 * @throws JBOException
	 */
	public String fetchTask(String userID,String flowNo,String phaseNo,JBOTransaction tx) throws JBOException{
	
		String sRet = ""; 
		String objType = ""; 
		String objNo = "";
		String relativeSerialNo = "";
		String flowState = "";
		
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
		// Selects an unfinished task of this flow and phase that the user may take. It is either
		// one already assigned to the user in INPOOL state, or one with no user whose
		// FLOW_USER_RELA role the user holds through an active (status '1') USER_ROLE row. AND
		// binds tighter than OR, so these are the two alternatives. Rows are ordered by ascending
		// beginTime.
		BizObject bo = ftManager.createQuery(" select objectType,objectNo,serialNo,relativeSerialNo,flowState from O where "+
							 "  flowNo=:flowNo  and phaseNo=:phaseNo  and (endTime is null or endTime='') and ("+
							 "\t\tUserID =:userID and flowState='INPOOL' "+ //第一次进流程 未抽单状态 视为阶段查看
							 "  or (userId is null or userId ='') and  "+
							 "exists (select R.taskID from jbo.sys.FLOW_USER_RELA R where R.taskID=O.serialNo "+   	  
							 "   \t  and R.roleID in (  select UR.roleID from jbo.sys.USER_ROLE UR where UR.userID=:userID and UR.status='1' ) ) )"+  
							 "   order by beginTime asc" ).setParameter("userID", userID).setParameter("flowNo", flowNo).setParameter("phaseNo", phaseNo).getSingleResult(false);
		
		if(bo != null){
			objType = bo.getAttribute("objectType").getString();
			objNo = bo.getAttribute("objectNo").getString();
			String taskSerialNo = bo.getAttribute("serialNo").getString();
			relativeSerialNo = bo.getAttribute("relativeSerialNo").getString();
			flowState = bo.getString("flowState");
			
			// The serial number is returned whatever the task's state; an empty string means no
			// task was found.
			sRet = taskSerialNo;
			
			//抽单
			if("INPOOL".equals(flowState)){
				// Taking from the pool sets the user's row to SELECT and every other user's
				// unfinished row with the same object, flow, phase and RelativeSerialNo to
				// NOTSELECT; findUnFinishedTasks then leaves those NOTSELECT rows out.
				ftManager.createQuery("update O set flowState='SELECT' where objectType=:objectType and objectNo=:objectNo and flowNo=:flowNo and phaseNo=:phaseNo and userID=:userID and relativeSerialNo=:relativeSerialNo and (endTime is null or endTime='') ").	setParameter("objectType",objType).setParameter("objectNo", objNo).setParameter("flowNo", flowNo).setParameter("phaseNo", phaseNo).setParameter("userID", userID).setParameter("relativeSerialNo", relativeSerialNo).
				executeUpdate();
				
				ftManager.createQuery("update O set flowState='NOTSELECT' where objectType=:objectType and objectNo=:objectNo and flowNo=:flowNo and phaseNo=:phaseNo and userID<>:userID and relativeSerialNo=:relativeSerialNo and (endTime is null or endTime='')  ")
				.setParameter("objectType",objType).setParameter("objectNo", objNo).setParameter("flowNo", flowNo).setParameter("phaseNo", phaseNo).setParameter("userID", userID).setParameter("relativeSerialNo", relativeSerialNo).
				executeUpdate();
			}else if("POOL2".equals(flowState)){//重大的池执行类节点，默认不进行抽单操作
				// A POOL2 task keeps its state and is only assigned to the user; a task in any
				// other state is returned without any update.
				ftManager.createQuery("update O set  userID=:userID  where  serialNo=:serialNo and (endTime is null or endTime='') ").setParameter("userID", userID).setParameter("serialNo",taskSerialNo).
				executeUpdate();
			}
		}
		
		return sRet;
	}
		
	/** 
     * 	返回  流程池 
     * 
     * @param objectNo 业务编号
     * @param objectType 业务类型
     * @param phaseNo 阶段编号
     * @param flowNo 流程编号
	 * @throws Exception 
     */  
	public void returnTaskToPool(String objectNo,String objectType,String phaseNo,String flowNo,JBOTransaction trans) throws Exception {
		
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(trans, "jbo.sys.FLOW_TASK");
		
		// Reads one unfinished task of the phase that has been taken (SELECT) or is in POOL2; when
		// there is no such task nothing changes.
		BizObject ft = ftManager.createQuery("select * from O where  objectType=:objectType and objectNo=:objectNo and flowNo=:flowNo and phaseNo=:phaseNo and  (endTime is null or endTime='') and flowState in ('SELECT','POOL2') ").
											  setParameter("objectType",objectType).setParameter("objectNo",objectNo).setParameter("flowNo",flowNo).setParameter("phaseNo",phaseNo).getSingleResult(false);
		
		if(ft!=null){
			String flowState = ft.getString("flowState");
			String newFlowState = null;
		
			// SELECT goes back to INPOOL, and POOL2 stays POOL2 but loses its user. Only a taken
			// task (SELECT or POOL2) is read above, so the update runs only when one exists.
			if ("SELECT".equals(flowState)) {
				newFlowState = "INPOOL";
			}else if ("POOL2".equals(flowState)) {
				newFlowState = "POOL2";
			}
			
			// The update has no flowState filter, so every unfinished row of this object, flow and
			// phase gets the new state, including rows set to NOTSELECT for other users when the
			// task was taken. For POOL2, user ID and user name are cleared as well.
			String updateSql = "update O set flowState=:newFlowState "
										+ ("POOL2".equals(newFlowState)?" ,userId=null, userName=null ":"")
										+" where objectType=:objectType and objectNo=:objectNo "
										+" and flowNo=:flowNo and phaseNo=:phaseNo and  (endTime is null or endTime='') ";
				
			ftManager.createQuery(updateSql).setParameter("newFlowState", newFlowState).setParameter("objectType",objectType).setParameter("objectNo", objectNo)
					.setParameter("flowNo", flowNo).setParameter("phaseNo", phaseNo).executeUpdate();
		}
	}

	
	/** 
     * 	退回  returnTo
     * 
     * @param ftSerialNo: 触发退回任务的tasksn
     * @param returnPoint: 退回节点号
     * @param assignedTaskNo: 指定分配任务的tasksn 
     */  
	public void returnTask(String ftSerialNo, String returnPoint, String assignedTaskNo,JBOTransaction tx) throws Exception {
		FlowTask ft = new FlowTask(ftSerialNo,tx);
        // The return itself is done by FlowTask.returnTask on the task built from ftSerialNo.
        ft.returnTask(returnPoint, assignedTaskNo);
	}
	
	
	
	public void returnTaskAndSetUser(String ftSerialNo, String returnPoint, String assignedTaskNo,String user,JBOTransaction tx) throws Exception {
		FlowTask ft = new FlowTask(ftSerialNo,tx);
		// A null or empty user leaves BACK_TO_USER unset, and the call then behaves like
		// returnTask.
		if(!StringX.isEmpty(user)) 	ft.setFlowParam(BACK_TO_USER,user);
        ft.returnTask(returnPoint, assignedTaskNo);
	}
	
	public void returnSupply(String ftSerialNo, String returnPoint, JBOTransaction tx) throws Exception {
		FlowTask ft = new FlowTask(ftSerialNo,tx);
        // Delegates to FlowTask.returnSupply with the given return point.
        ft.returnSupply(returnPoint);
	}
	
	public void returnSupply(String objectType, String objectNo,String ftSerialNo, JBOTransaction tx) throws Exception {
		String sql = "select min(SerialNo) as v.minSerialNo from O where ObjectType =:ObjectType and ObjectNo =:ObjectNo ";
		// Uses the smallest task serialNo recorded for the object as the return point. The manager
		// is fetched without the tx argument, unlike in the overload this method calls, and
		// nothing happens if no row comes back.
		BizObject bo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK").createQuery(sql)
			.setParameter("ObjectType", objectType)
			.setParameter("ObjectNo", objectNo)
			.getSingleResult(false);
		if (bo != null)
			returnSupply(ftSerialNo, bo.getAttribute("minSerialNo").getString(), tx);
	}
	
	/** 
     * 是否节点传递，只传递到汇合节点（JOIN）时，返回1，否则， 返回0   
     * @param ftSerialNo: 源节点的流水号
     * @return  
     * 0：不是
     * 1：是 
     */
	public String isJoinNode(String ftSerialNo, String phaseAction, String phaseOpinion, JBOTransaction tx) throws Exception {
		String NodeType = null;
		FlowTask ftBusiness = new FlowTask(ftSerialNo, tx); 
		
		FlowPhase[] sFlowPhase = ftBusiness.getNextFlowPhase(phaseAction, phaseOpinion);
		// Only a single next phase whose NodeType is JOIN, in any letter case, gives "1"; no next
		// phase, or several, gives "0".
		if (sFlowPhase.length == 1){
			NodeType = sFlowPhase[0].NodeType;
			if ("JOIN".equalsIgnoreCase(NodeType))
				return "1";
		}
		
		return "0";
	}
	
	/** 
     * 获得汇合节点的待办用户，只有当下一节点为汇合节点，且该节点的待办用户可以确定时才获得，否则，返回空.   
     * @param taskNo: 触发阶段任务的tasksn
     * @param phaseAction: 提交意见
     * @param phaseOpinion: 审批意见
     * @return  
     * 待办用户
     */
	public String getJoinUser(String taskNo, String phaseAction, String phaseOpinion, JBOTransaction tx) throws Exception {
		String nextPhaseNo = null;
		String NodeType = null;
		String userId = "";
		BizObject bo = null;
		
		FlowTask ftBusiness = new FlowTask(taskNo, tx);
		FlowPhase[] sFlowPhase = ftBusiness.getNextFlowPhase(phaseAction, phaseOpinion);
		// The user is looked up only when there is exactly one next phase and it is a join node;
		// otherwise the method returns "".
		if (sFlowPhase.length == 1){
			nextPhaseNo = sFlowPhase[0].PhaseNo;
			NodeType = sFlowPhase[0].NodeType;
			if ("join".equalsIgnoreCase(NodeType)){
				// Reads the pending user of an unfinished task that is already in that join phase
				// for the same object.
				bo = JBOFactory.getBizObjectManager(tx,"jbo.sys.FLOW_TASK").createQuery("Select UserID From O Where ObjectNo=:ObjectNo and ObjectType=:ObjectType and PhaseNo=:PhaseNo and (EndTime is null or EndTime = '')")
						.setParameter("ObjectNo", ftBusiness.ObjectNo).setParameter("ObjectType", ftBusiness.ObjectType).setParameter("PhaseNo", nextPhaseNo)
						.getSingleResult(false);
				if(bo != null){
					userId = bo.getAttribute("UserID").getString();//"UserID":待办用户字段
					// One leading "*" and then one leading "@" are removed, in that order, so
					// "*@u1" gives "u1" while "@*u1" gives "*u1".
					if(userId.startsWith("*")) userId = userId.substring(1);
					if(userId.startsWith("@")) userId = userId.substring(1);
				}
			}
		}
		
		return userId;
	}
	
	/**
	 * 设置任务关联的通知编号
	 * @param ftSerialNo：任务流水号
	 * @param tx：数据库连接
	 * @param value：通知编号
	 */
	public void setNoticeNo(String ftSerialNo, JBOTransaction tx,String value) throws Exception {
		// Stores value as the task's RelaNoticeNo; an unknown serial number updates no rows.
		JBOFactory.getBizObjectManager(tx,"jbo.sys.FLOW_TASK").createQuery("update O set RelaNoticeNo=:NoticeNo where SerialNo=:SerialNo")
		.setParameter("NoticeNo", value)
		.setParameter("SerialNo", ftSerialNo)
		.executeUpdate();
	}
	
	/**
	 * 返回下一操作阶段编号，名称，属性
	 * @param tx：数据库连接
	 * @param taskNo：任务流水号
	 * @param phaseOpinion：意见编号
	 * @return 返回结果:下一节点编号,节点名称,节点属性(节点类型),若有多个下一节点，用@分隔.
	 */
	public String getNextPhaseAttr(JBOTransaction tx,String taskNo,String phaseOpinion) throws Exception {
		String nextPhaseName = "";
		String nextPhaseNo = "";
		String nextPhaseAttr= "";
		String nextPhaseAttrs = "";
		FlowPhase flowPhase = null;
		
		FlowTask ft = new FlowTask(taskNo, tx); 	
		// The action is passed as "", so only the opinion decides the next phases.
		FlowPhase[] sFlowPhase = ft.getNextFlowPhase("", phaseOpinion);
		
		for (int i=0;i<sFlowPhase.length;i++){
			flowPhase = sFlowPhase[i];
			nextPhaseNo = flowPhase.PhaseNo;
			nextPhaseName = flowPhase.PhaseName;
			nextPhaseAttr = flowPhase.NodeType;
			// Each phase adds "@no,name,type". Two phases give "@P1,N1,T1@P2,N2,T2", and the
			// leading "@" is cut below; the result stays "" when there are no phases.
			nextPhaseAttrs += "@"+nextPhaseNo+","+nextPhaseName+","+nextPhaseAttr;
		}
		
		if(!StringX.isSpace(nextPhaseAttrs)) nextPhaseAttrs = nextPhaseAttrs.substring(1);
		
		return nextPhaseAttrs;
	}

	
	public String getNextPhaseInfo(JBOTransaction tx,String taskNo,String phaseAction,String phaseOpinion) throws Exception {
		String nextPhaseName = "";
		String nextPhaseNameStr = "";
		FlowPhase flowPhase = null;
		
		FlowTask ft = new FlowTask(taskNo, tx); 	
		FlowPhase[] sFlowPhase = ft.getNextFlowPhase(phaseAction, phaseOpinion);
		for (int i=0;i<sFlowPhase.length;i++){
			flowPhase = sFlowPhase[i];
			nextPhaseName = flowPhase.PhaseName;
			// Each name is followed by ";", so two phases give the fixed prefix plus "N1;N2;", and
			// no phase gives the prefix alone.
			nextPhaseNameStr += nextPhaseName+";";
		}
		return "下一阶段: "+nextPhaseNameStr;
	}
	
	
	/**
	 * 
	 * @param tx：数据库连接
	 * @param taskNo：任务流水号
	 * @param phaseOpinion：意见编号
	 * @return sRet：个数@编号|编号@名称|名称
	 * @throws Exception
	 */
	public String getNextPhaseNumAndInfo(JBOTransaction tx,String taskNo,String phaseOpinion) throws Exception {
		FlowTask ft = null;
		// Branching on the runtime type makes the constructor call with Transaction as the static
		// type when tx is one, so overload resolution can pick a constructor declared for it.
		if(tx instanceof Transaction){
			ft = new FlowTask(taskNo, (Transaction)tx);
		}else{
			ft = new FlowTask(taskNo, tx);
		}
		String sRet = "";
		String sPhaseNos = "";
		String sPhaseNames = "";
		FlowPhase[] fps = ft.getNextFlowPhase("", phaseOpinion);
		// The count comes first, then the phase numbers and the names, each joined by "|". Two
		// phases give "2@P1|P2@N1|N2", and no phase gives "0@@".
		sRet = fps.length+"";
		
		for (int i=0;i<fps.length;i++) {
			sPhaseNos+=fps[i].PhaseNo;
			sPhaseNames+=fps[i].PhaseName;
			if(i<fps.length-1){
				sPhaseNos+="|";
				sPhaseNames+="|";
			}
		}
		
		sRet+="@"+sPhaseNos+"@"+sPhaseNames;
		return sRet;
	}
	
	/**
	 * 节点下的操作和下节点相关联，
	 * @param trans：数据库连接
	 * @param taskNo：任务流水号
	 * @param phaseOpinion：意见编号
	 * @throws Exception
	 */
	public String genPhaseAction(JBOTransaction trans,String taskNo,String phaseOpinion) throws Exception{
		FlowTask ft = null;
		if(trans instanceof Transaction){
			ft = new FlowTask(taskNo, (Transaction)trans);
		}else{
			ft = new FlowTask(taskNo, trans);
		}
		StringBuffer sRet = new StringBuffer("{");
		
		FlowPhase[] fps = ft.getNextFlowPhase("", phaseOpinion);
		
		String[] strs = ft.getActionList(phaseOpinion);
		
		// Builds a JSON-style object keyed by next phase number. With several next phases, each
		// key lists only the actions whose text starts with that phase number. With one phase,
		// every action goes under it. With none, the result is "{}". Example: phases 0020 and 0030
		// with actions "0020 a" and "0030 b" give {"0020":["0020 a"],"0030":["0030 b"]}.
		if(fps.length>1){
			for(int fp_i=0;fp_i<fps.length;fp_i++){
				String str = "\""+fps[fp_i].PhaseNo+"\":[";
				
				for(int s_i=0;s_i<strs.length;s_i++){
					if(strs[s_i].startsWith(fps[fp_i].PhaseNo)){
						str+="\""+strs[s_i]+"\",";
					}
				}
				
				// Drops the comma after the last action; a phase with no matching action stays an
				// empty list [].
				if(str.endsWith(",")) str = str.substring(0,str.length()-1);

				str+="]";
				
				// Commas separate phase entries, starting from the second entry.
				if(fp_i>0) sRet.append(",");
				
				sRet.append(str);
			}
		}else if(fps.length==1){
				String str = "\""+fps[0].PhaseNo+"\":[";
				
				for(int i=0;i<strs.length;i++){
					str+="\""+strs[i]+"\",";
				}
				
				if(str.endsWith(",")) str = str.substring(0,str.length()-1);

				str+="]";
				
				sRet.append(str);
		}
		
		sRet.append("}");
		
		ARE.getLog(getClass()).trace(sRet.toString());
		
		return sRet.toString();
	}
	

	public String[] getActionList(JBOTransaction tx,String taskNo,String phaseOpinion) throws Exception{
		// Thin wrapper that gives callers the raw action list from FlowTask.getActionList.
		FlowTask ft = new FlowTask(taskNo, tx);
		return ft.getActionList(phaseOpinion);
	}

	
	public String getActionList(String taskNo,String phaseOpinion,JBOTransaction tx) throws Exception {
		String returnMessage = "";
		String actionStr="";
		
		String aUserID = "";
		String aRoleID = "";
		String aUserName = "";
		String aRoleName = "";

		// Turns FlowTask's action list into "@"-separated entries of user ID and user name, plus
		// role ID and role name when present. A null list gives "", and the first entry decides
		// which format is used.
		String[] actionList = getActionList(tx, taskNo, phaseOpinion);
		
		if(actionList != null){
			//判断是否有下一节点，根据下一节点个数，拼接下一节点的操作列表
			String[] userStrArr = actionList[0].split(" "); //范例：用户ID|用户名 阶段号 阶段名称
			
			// If the first entry splits into more than four space-separated parts, all entries are
			// joined unchanged with "@".
			if(userStrArr.length > 4){ //动作列表业务未处理情况
				//combine actionList for  next phase and just like getActionsList but mutiple phases
				for(int i=0;i<actionList.length;i++) actionStr += "@"+actionList[i];
				
			}else{ //动作列表已处理
				for(int i=0;i<actionList.length;i++){	
					String[] tempArr = actionList[i].split(" ");
					if(tempArr.length>1){ //指定的操作
						// An entry is skipped when an earlier entry already produced the same user
						// ID token, so each user appears once; the second token is never copied to
						// the output.
						if(!actionStr.contains("@"+tempArr[0]+" ")){ //筛选出下一节点的操作列表
							aUserID = tempArr[0]; //用户ID
							// For an ID of the form "a|b", the name is looked up for the part
							// after "|" while the full "a|b" is still written. For example, entry
							// "a|b 0020 R1" yields "@a|b <name of b> R1 <name of R1>".
							aUserName = NameManager.getUserName(aUserID.contains("|")?aUserID.split("\\|")[1]:aUserID);
							actionStr += "@"+aUserID+" "+aUserName;
							if(tempArr.length>2){
								aRoleID = tempArr[2]; //角色ID
								aRoleName = NameManager.getRoleName(aRoleID);
								actionStr += " "+aRoleID+" "+aRoleName;
							}
						}
					}else{
						// A single-token entry is appended without the duplicate check applied
						// above.
						aUserID = actionList[i]; //用户ID
						aUserName = NameManager.getUserName(aUserID.contains("|")?aUserID.split("\\|")[1]:aUserID);
						actionStr += "@"+aUserID+" "+aUserName;
					}
				}
			}
			// Strips the leading "@"; when nothing was appended, the string stays empty.
			if(actionStr.contains("@")) actionStr = actionStr.substring(1); 
			
			returnMessage = actionStr;
		}
		
		return returnMessage;
	}
	
	
	/**
	 * 当为join节点时，退回到上一个节点。
	 * @param taskNo：任务流水号  此taskNo为退回信息表中的taskNo
	 * @param selectedTaskNo：指定流水号  此taskNo为流程任务表中的taskNo
	 * @param tx：数据库连接
	 * @return 0：成功，-1：失败
	 * @throws Exception
	 */
	public String backStepFromJoin(String taskNo,String selectedTaskNo,JBOTransaction tx) throws Exception {
		// Both serial numbers must be given, and a null in either raises S1011 with both values.
		// Unlike backStep, a failure returns "-1" instead of the message text.
		if(taskNo!=null && selectedTaskNo!=null){
			ReturnMessage rMessage = null;
			
			FlowTask ft = new FlowTask(taskNo, tx); 

			rMessage = ft.backStepFromJoin(selectedTaskNo);
									
			ARE.getLog(getClass()).trace("退回前一步的返回信息：返回代码-"+rMessage.getReturnCode()+",返回信息-"+rMessage.getReturnMessage());

			if(rMessage.getReturnCode()==0){
				return "0";
			}else{
				return "-1";
			}
		}else{
			throw new FlowException(FlowException.S1011_FLOW_JOIN_NODE_ARGUMENT_LACK, taskNo, selectedTaskNo);
		}
	}
	
	/**
	 * 获取业务对象当前阶段
	 * @param objectNo：对象编号
	 * @param objectType：对象类型
	 * @return phaseNo:当前阶段号
	 */
	public String getCurPhaseNo(String objectNo,String objectType,JBOTransaction tx) throws Exception{
		String curPhaseNo = "";

		// Takes the phase of the unfinished task with the latest BeginTime. Only a null endTime
		// marks a task as open here, while several other queries in this class also accept ''.
		// Returns "" when no task is open.
		BizObject bo = JBOFactory.getBizObjectManager(tx,"jbo.sys.FLOW_TASK").createQuery("select phaseNo from O where objectType=:objectType and objectNo=:objectNo and endTime is null order by BeginTime desc ")
				.setParameter("objectType", objectType).setParameter("objectNo", objectNo)
				.getSingleResult(false);
		
		if(bo != null){
			curPhaseNo = bo.getAttribute("phaseNo").getString();
		}
		
		return curPhaseNo;
	}
	
	/**
	 * 获取节点PostScript中以分号分隔的项数
	 */
	public String getForkNum(String flowNo,String phaseNo,JBOTransaction tx) throws Exception{
		String PostScript="";
		
		String sql = "Select PostScript From O Where FlowNo=:FlowNo and PhaseNo=:PhaseNo";
		
		// The model row is read without a transaction argument.
		BizObject bo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL").createQuery(sql)
				.setParameter("FlowNo", flowNo)
				.setParameter("PhaseNo", phaseNo)
				.getSingleResult(false);

		if(bo != null){
			PostScript = bo.getAttribute("PostScript").getString();
		}
		
		// Counts the ";"-separated items of PostScript with String.split, which drops trailing
		// empty items: "a;b;c" gives "3", "a;b;" gives "2", and a missing row leaves "", which
		// still gives "1".
		return String.valueOf(PostScript.split(";").length);
	}
	/**
	 * 判断是否提交
	 * @param taskNo：任务流水号
	 * @param tx 数据库连接
	 * @return sRet:提交与否  yes代表已提交 no代表未提交
	 * @throws Exception
	 */
	public String isCommited(String taskNo,JBOTransaction tx) throws Exception{
		String sRet = "no";
		
		//检查任务是否已结束
		BizObject bo =  JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK")
		.createQuery("select EndTime from O where SerialNo=:taskNo")
		.setParameter("taskNo", taskNo)
		.getSingleResult(false);
		
		// A task counts as committed only if its row exists and EndTime is non-empty; an unknown
		// task number gives "no".
		if(bo!=null && !StringX.isEmpty(bo.getAttribute("EndTime").getString())){
			sRet = "yes";
		}

		return sRet;
	}
	
	/**
	 * 删除意见
	 * @param taskNo：任务流水号
	 * @param opinionNo：意见代码
	 * @return 删除数量
	 * @throws Exception
	 */
	public int deleteSignOpinion(String taskNo,String opinionNo,JBOTransaction tx) throws Exception{
		String jql = " delete from O where SerialNo=:SerialNo and OpinionNo=:OpinionNo";
		
		// Returns the number of opinion rows removed for that task and opinion code, 0 if none
		// matched.
		return JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OPINION").createQuery(jql)
				 .setParameter("SerialNo", taskNo)
				 .setParameter("OpinionNo", opinionNo)
				 .executeUpdate();
	}
	
	
	/**
	 * 根据对象类型，业务对象编号等条件查询待办流任务
	 * @param objectType
	 * @param objectNo
	 * @param flowNo
	 * @param phaseNo
	 * @param userID
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String getUnfinishedTaskNo(String objectType,String objectNo,String flowNo,String phaseNo,String userID,JBOTransaction tx) throws Exception{
		String taskSerialNo = "";
		
		// An open task for the user means no PhaseAction yet and no EndTime; when several match,
		// the rows are ordered by descending serialNo.
		BizObject bo = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK")
								.createQuery("select SerialNo from O where ObjectType =:ObjectType and ObjectNo =:ObjectNo and FlowNo =:FlowNo and PhaseNo =:PhaseNo  and (PhaseAction is null or PhaseAction='') and UserID =:UserID and (EndTime is null or EndTime ='') order by serialNo desc ")
								.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo)
								.setParameter("FlowNo", flowNo).setParameter("PhaseNo", phaseNo)
								.setParameter("UserID", userID).getSingleResult(false);
		if(bo!=null){
			taskSerialNo = bo.getAttribute("SerialNo").getString();
		}
		return taskSerialNo;
	}
	
	/**
	 * 获取未办结的流程
	 * @param tempFlowNo 流程编号，多个以逗号分隔
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<BizObject> findUnFinishedTasks(String tempFlowNo,String userId) throws Exception{
		// A comma list becomes a quoted IN list with single quotes doubled, so "A,B" turns into
		// "('A','B')".
		if(!StringX.isEmpty(tempFlowNo)) tempFlowNo = "('"+tempFlowNo.replace("'", "''").replace(",", "','")+"')";
		
		// Groups the user's open tasks by flow and phase, with a count per group. NOTSELECT rows
		// (pool tasks taken by another user) and phase '0010' are excluded, and an EndTime of
		// null, '' or ' ' counts as open.
		String jql = " select O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName,Count(1) as v.WorkCount "+
					 " from O where O.FlowNo in "+tempFlowNo+" and O.UserID =:UserID "+
					 " and flowState<>'NOTSELECT' and (EndTime is null or EndTime =' ' or EndTime ='')  and O.PhaseNo<>'0010' "+
					 " Group by O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName "+
					 " Order by O.FlowNo,O.PhaseNo ";

		return  JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK").createQuery(jql).setParameter("UserID", userId).getResultList(false);
	}
	
	/**
	 * 获取已办结的流程
	 * @param tempFlowNo 流程编号，多个以逗号分隔
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<BizObject> findFinishedTasks(String tempFlowNo,String userId) throws Exception{
		// Same IN-list building and grouping as findUnFinishedTasks, but a non-null EndTime marks
		// a task as finished and flowState is not filtered.
		if(!StringX.isEmpty(tempFlowNo)) tempFlowNo = "('"+tempFlowNo.replace("'", "''").replace(",", "','")+"')";
		
		String jql = " select O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName,Count(1) as v.WorkCount "
					+ " from O where O.FlowNo in "+tempFlowNo+" and O.UserID =:UserID "
					+ " and EndTime is not null and O.PhaseNo<>'0010' "
					+ " Group by O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName "
					+ " Order by O.FlowNo,O.PhaseNo ";

		return  JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK").createQuery(jql).setParameter("UserID", userId).getResultList(false);
	}
	
	
	/**
	 * 统计用户在池中可抽取的任务数
	 * @param flowNo
	 * @param phaseNo
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public int getPoolCount(String flowNo,String phaseNo,String userId) throws Exception{
		// Uses the same two pool conditions as fetchTask: the user's own INPOOL rows, or
		// unassigned rows whose role the user holds actively. It counts every match instead of
		// taking one and leaves out phase '0010'.
		String jql = " select SerialNo from O  where FlowNo=:FlowNo and PhaseNo=:PhaseNo  and ("+
				 "\t\tUserID =:userID and flowState='INPOOL' "+ //抽单中
				 "  or (userId is null or userId ='') and  "+
				 "exists (select R.taskID from jbo.sys.FLOW_USER_RELA R where R.taskID=O.serialNo "+   	  
				 "   \t  and R.roleID in (  select UR.roleID from jbo.sys.USER_ROLE UR where UR.userID=:userID and UR.status='1' ) ) )"+  
				 "   and (EndTime is null or EndTime ='') and PhaseNo<>'0010'";

		return  JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK").createQuery(jql).setParameter("FlowNo", flowNo).setParameter("PhaseNo", phaseNo).setParameter("userID", userId).getTotalCount();
	}
	
	
	/**
	 * 判断是否池执行类节点
	 * @param flowNo
	 * @param phaseNo
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String isPoolSubmit(String flowNo,String phaseNo,JBOTransaction tx) throws Exception{
		String sRet = "no";
		String NodeType = getNodeProperty(flowNo, phaseNo, tx);
		
		// Any NodeType containing POOL in any letter case counts, so POOL2 does too; an empty type
		// gives "no".
		if(!StringX.isEmpty(NodeType)&&NodeType.toUpperCase().contains("POOL")){
			sRet = "yes";
		}
		
		return sRet;
	}
	
	/**
	 * 判断任务是否是从被退回节点返回过来的
	 * @param taskNo
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String isReCommitBackTask(String taskNo,JBOTransaction tx) throws Exception{
		String sRet = "no";
		
		FlowTask ft = new FlowTask(taskNo,tx);
		
		// The task counts as returned-to when its AssignedTaskNo is non-empty.
		if(ft!=null&&!StringX.isEmpty(ft.AssignedTaskNo)){
			sRet = "yes";
		}
		
		return sRet;
	}
	
	
	/**
	 * 判断节点是否是会议节点或多人节点
	 * @param flowNo
	 * @param phaseNo
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String isMeeting(String flowNo,String phaseNo,JBOTransaction tx) throws Exception{
		String sRet = "no";
		String NodeType = getNodeProperty(flowNo, phaseNo, tx);
		
		// A NodeType containing MEETING or MULTI, ignoring case, gives "yes"; an empty type gives
		// "no".
		if(!StringX.isEmpty(NodeType)&&(NodeType.toUpperCase().contains("MEETING")||NodeType.toUpperCase().contains("MULTI"))){
			sRet = "yes";
		}
		
		return sRet;
	}
}
