package com.velvora.app.flow;

import com.velvora.are.jbo.JBOTransaction;
import com.velvora.biz.workflow.FlowService;

/**
 * @ClassName FlowAction
 */
public class FlowAction {
	/**
	 * Each field is the default argument for the matching no-argument-plus-tx overload below, so
	 * it must be set before that overload is called or null is passed through to FlowService.
	 */
	private String objectType;
	private String objectNo;
	private String flowNo;
	private String applyType;
	private String phaseNo;
	private String userID;
	private String orgID;
	private String taskNo;
	private String opinionNo;
	private String phaseAction;
	private String phaseOpinion;
	private String returnPoint;
	private String recommit;
	
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectNo() {
		return objectNo;
	}

	public void setObjectNo(String objectNo) {
		this.objectNo = objectNo;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	public String getApplyType() {
		return applyType;
	}

	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}

	public String getPhaseNo() {
		return phaseNo;
	}

	public void setPhaseNo(String phaseNo) {
		this.phaseNo = phaseNo;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

	public String getOpinionNo() {
		return opinionNo;
	}

	public void setOpinionNo(String opinionNo) {
		this.opinionNo = opinionNo;
	}

	public String getPhaseAction() {
		return phaseAction;
	}

	public void setPhaseAction(String phaseAction) {
		this.phaseAction = phaseAction;
	}

	public String getPhaseOpinion() {
		return phaseOpinion;
	}

	public void setPhaseOpinion(String phaseOpinion) {
		this.phaseOpinion = phaseOpinion;
	}

	public String getReturnPoint() {
		return returnPoint;
	}

	public void setReturnPoint(String returnPoint) {
		this.returnPoint = returnPoint;
	}

	public String getRecommit() {
		return recommit;
	}

	public void setRecommit(String recommit) {
		this.recommit = recommit;
	}

	
	/**
	 * One FlowService is created per FlowAction, so every call on this instance goes through the
	 * same service object.
	 */
	private FlowService flowService = new FlowService();
	
	/**
	 * 初始化加载流程
	 * 
	 * @param tx JBO 事物对象
	 * @return String
	 * @throws Exception
	 */
	public String initFlow(JBOTransaction tx) throws Exception{
		// Uses the applyType, objectNo and userID fields; objectType is not passed here, unlike
		// delete and getCurPhaseNo.
		return initFlow(applyType,objectNo,userID,tx);
	}
	
	/**
	 * 初始化加载流程
	 * 
	 * @param applyType 申请类型
	 * @param objectNo  申请编号
	 * @param userID    用户代码
	 * @param tx JBO 事物对象
	 * @throws Exception
	 */
	public String initFlow(String applyType, String objectNo, String userID, JBOTransaction tx) throws Exception{
		// The result of FlowService.initFlow is ignored, so "success" is returned whenever no
		// exception is thrown.
		flowService.initFlow(applyType, objectNo, userID, tx);
		return "success";
	}
	
	/**
	 * 删除某笔流程信息
	 * 
	 * @param tx JBO 事物对象
	 * @return String
	 * @throws Exception
	 */
	public String delete(JBOTransaction tx) throws Exception{
		// Argument order is objectNo then objectType, which is the reverse of getUnfinishedTaskNo
		// and returnSupply.
		return delete(objectNo,objectType,tx);
	}
	
	/**
	 * 删除某笔流程信息
	 * 
	 * @param objectNo 申请号码
	 * @param objectType 申请类型
	 * @param tx 事物对象
	 * @return 返回信息
	 * @throws Exception
	 */
	public String delete(String objectNo,String objectType, JBOTransaction tx) throws Exception{
		flowService.delete(objectNo,objectType,tx);
		return "success";
	}
	
	/*（PhaseNo）-取得当前阶段编号
	 * 
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getCurPhaseNo(JBOTransaction tx) throws Exception{
		return getCurPhaseNo(objectNo,objectType,tx);
	}
	
	/*（PhaseNo）-取得当前阶段编号
	 * 
	 * @param objectNo
	 * @param objectType
	 * @param tx  JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getCurPhaseNo(String objectNo,String objectType,JBOTransaction tx) throws Exception{
		return flowService.getCurPhaseNo(objectNo, objectType, tx);
	}
	
	/**
	 * 判断任务是否已提交（防重复提交）
	 * 
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isCommited(JBOTransaction tx) throws Exception{
		return isCommited(taskNo,tx);
	}
	
	/**
	 * 判断任务是否已提交（防重复提交）
	 * 
	 * @param taskNo 
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isCommited(String taskNo, JBOTransaction tx) throws Exception{
		return flowService.isCommited(taskNo, tx);
	}
	
	/**
	 * 判断是否只保存审批意见
	 * 
	 * @param tx JBO 事物对象
	 * @return yes,true;no,false;
	 * @throws Exception
	 */
	public String isSignOpinion(JBOTransaction tx) throws Exception{
		return isSignOpinion(taskNo,tx);
	}
	
	/**
	 * 判断是否只保存审批意见
	 * 
	 * @param taskNo
	 * @param tx JBO 事物对象
	 * @return yes,true; no,false
	 * @throws Exception
	 */
	public String isSignOpinion(String taskNo, JBOTransaction tx) throws Exception{
		// Maps the service's boolean to the strings "yes" or "no", because callers of this class
		// receive String results.
		String sRet = "no";
		if(flowService.isSignOpinion(taskNo, tx)){
			sRet = "yes";
		}
		return sRet;
	}
	
	/**
	 * 删除流程审查意见
	 * 
	 * @param tx JBO 事物对象
	 * @return String
	 * @throws Exception
	 */
	public String deleteSignOpinion(JBOTransaction tx) throws Exception{
		return deleteSignOpinion(taskNo,opinionNo,tx);
	}
	
	/**
	 * 删除流程审查意见
	 * 
	 * @param taskNo
	 * @param opinionNo
	 * @param tx JBO 事物对象
	 * @return String
	 * @throws Exception
	 */
	public String deleteSignOpinion(String taskNo,String opinionNo, JBOTransaction tx) throws Exception{
		flowService.deleteSignOpinion(taskNo, opinionNo, tx);
		return "success";
	}
	
	/**
	 * 撤回某笔处于未处理状态的申请
	 * 
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String takeBack(JBOTransaction tx) throws Exception{
		return takeBack(objectNo,objectType,flowNo,userID,tx);
	}
	
	/**
	 * 撤回某笔处于未处理状态的申请
	 * 
	 * @param objectNo 申请编号
	 * @param objectType 申请类型
	 * @param flowNo 流程编号
	 * @param userID 用户代码
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String takeBack(String objectNo, String objectType,
			String flowNo, String userID, JBOTransaction tx) throws Exception{
		// A service result of "0" becomes "success"; any other value is returned unchanged so the
		// caller can show it.
		String rv = flowService.takeBack(objectNo, objectType, flowNo, userID, tx);
		if("0".equals(rv)){
			return "success";
		}
		return rv;
	}
	
	/**
	 * 回退至上一步
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String backStep(JBOTransaction tx) throws Exception{
		return backStep(taskNo, tx);
	}
	
	/**
	 * 回退至上一步
	 * @param taskNo 任务编号
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String backStep(String taskNo, JBOTransaction tx) throws Exception{
		// Unlike takeBack, any non-"0" result collapses to "error", so the service's own message
		// is not passed on.
		String rv = flowService.backStep(taskNo, tx);
		if("0".equals(rv)){
			return "success";
		}
		return "error";
	}
	
	/**
	 * 退回任务到指定节点
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String returnTask(JBOTransaction tx) throws Exception{
		// Uses the taskNo, returnPoint and recommit fields; only a recommit of "Y" in any letter
		// case counts as resubmission.
		return returnTask(taskNo, returnPoint, recommit, tx);
	}
	
	/**
	 * 退回任务到指定节点
	 * @param taskNo 当前任务号
	 * @param returnPoint 退回节点
	 * @param recommit 是否重新提交
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String returnTask(String taskNo, String returnPoint,
			String recommit, JBOTransaction tx) throws Exception{
		
		//重新提交时传入当前任务号，否则传空串
		flowService.returnTask(taskNo, returnPoint, "Y".equalsIgnoreCase(recommit)?taskNo:"", tx);
		
		// This is returned on every normal completion, whatever the service did, since its result
		// is not checked.
		return "退回成功";
	}
	
	/**
	 * 退回补件
	 * @param tx JBO事物对象
	 * @return
	 * @throws Exception
	 */
	public String returnSupply(JBOTransaction tx) throws Exception{
		// Passes objectType before objectNo, in the order FlowService.returnSupply takes them.
		flowService.returnSupply(objectType, objectNo, taskNo, tx);
		return "success";
	}
	
	/**
	 * 提取任务
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String fetchTask(JBOTransaction tx) throws Exception{
		// The service result is returned as is, so its meaning on an empty pool depends on
		// FlowService.
		return flowService.fetchTask(userID, flowNo, phaseNo, tx);
	}
	
	/**
	 * 任务退回公共池
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String returnTaskToPool(JBOTransaction tx) throws Exception{
		// Passes objectNo, objectType, phaseNo and flowNo in that order, matching
		// FlowService.returnTaskToPool.
		flowService.returnTaskToPool(objectNo, objectType, phaseNo, flowNo, tx);
		return "success";
	}
	
	/**
	 * 获取未完结任务
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getUnfinishedTaskNo(JBOTransaction tx) throws Exception{
		return getUnfinishedTaskNo(objectType, objectNo, flowNo, phaseNo, userID, tx);
	}
	
	/**
	 * 获取未完结任务
	 * 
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
		return flowService.getUnfinishedTaskNo(objectType, objectNo, flowNo, phaseNo, userID, tx);
	}
	
	/**
	 * 检查当前阶段是否是公共任务池
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isPoolSubmit(JBOTransaction tx) throws Exception{
		return isPoolSubmit(flowNo, phaseNo, tx);
	}
	
	/**
	 * 检查当前阶段是否是公共任务池
	 * @param flowNo
	 * @param phaseNo
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isPoolSubmit(String flowNo, String phaseNo,
			JBOTransaction tx) throws Exception{
		return flowService.isPoolSubmit(flowNo, phaseNo, tx);
	}
	
	/**
	 * 是否是被重新提交的退回任务
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isReCommitBackTask(JBOTransaction tx) throws Exception{
		return isReCommitBackTask(taskNo, tx);
	}
	
	/**
	 * 是否是被重新提交的退回任务
	 * @param taskNo 任务编号
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isReCommitBackTask(String taskNo,JBOTransaction tx) throws Exception{
		return flowService.isReCommitBackTask(taskNo, tx);
	}
	
	/**
	 * 检查当前阶段是否是多人流程
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isMeeting(JBOTransaction tx) throws Exception{
		return isMeeting(flowNo, phaseNo, tx);
	}
	
	/**
	 * 检查当前阶段是否是多人流程
	 * @param flowNo
	 * @param phaseNo
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isMeeting(String flowNo, String phaseNo,
			JBOTransaction tx) throws Exception{
		return flowService.isMeeting(flowNo, phaseNo, tx);
	}
	
	
	/**
	 * 获取下一节点的属性信息
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getNextPhaseAttr(JBOTransaction tx) throws Exception{
		return getNextPhaseAttr(taskNo,phaseOpinion,tx);
	}
	
	/**
	 * 获取下一节点的属性信息
	 * @param taskNo 任务编号
	 * @param phaseOpinion 阶段意见
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getNextPhaseAttr(String taskNo, String phaseOpinion,
			JBOTransaction tx) throws Exception{
		// FlowService takes the transaction first here, unlike most other calls in this class.
		return flowService.getNextPhaseAttr(tx, taskNo, phaseOpinion);
	}
	
	/**
	 * 获取下一节点的信息
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getNextPhaseInfo(JBOTransaction tx) throws Exception{
		return getNextPhaseInfo(taskNo, phaseAction, phaseOpinion, tx);
	}
	
	/**
	 * 获取下一节点的信息
	 * @param taskNo 任务编号
	 * @param phaseAction 操作编号
	 * @param phaseOpinion 阶段意见
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getNextPhaseInfo(String taskNo,String phaseAction,
			String phaseOpinion,JBOTransaction tx) throws Exception{
		// The transaction goes first here as well; the remaining arguments keep the order of this
		// method.
		return flowService.getNextPhaseInfo(tx,taskNo, phaseAction, phaseOpinion);
	}
	
	/**
	 * 获取当前阶段可操作路由列表
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getActionList(JBOTransaction tx) throws Exception{
		return getActionList(taskNo, phaseOpinion, tx);
	}
	
	/**
	 * 获取当前阶段可操作路由列表
	 * @param taskNo 任务编号
	 * @param phaseOpinion 阶段审批结论
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getActionList(String taskNo,String phaseOpinion,JBOTransaction tx) throws Exception{
		return flowService.getActionList(taskNo,phaseOpinion, tx);
	}
	
	/**
	 * 生成阶段操作
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String genPhaseAction(JBOTransaction tx) throws Exception{
		// Has no explicit-argument overload; it reads only the taskNo and phaseOpinion fields.
		return flowService.genPhaseAction(tx, taskNo, phaseOpinion);
	}
	
	/**
	 * 提交任务
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String submit(JBOTransaction tx) throws Exception{
		return submit(taskNo, phaseAction, phaseOpinion, tx);
	}

	/**
	 * 提交任务
	 * @param taskNo 任务编号 
	 * @param phaseAction  任务操作编号
	 * @param phaseOpinion  操作阶段相关意见
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String submit(String taskNo,String phaseAction,String phaseOpinion,JBOTransaction tx) throws Exception{
		// The fourth argument is always an empty string in this path, and "success" means only
		// that no exception was thrown.
		flowService.commitAction(taskNo, phaseAction, phaseOpinion, "", tx);
		
		return "success";
	}
	
	/**
	 * 任务结束，用于多人流程
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String endMeetingTask(JBOTransaction tx) throws Exception{
		return endMeetingTask(taskNo, tx);
	}
	
	/**
	 * 任务结束，用于多人流程
	 * @param taskNo
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String endMeetingTask(String taskNo,JBOTransaction tx) throws Exception{
		flowService.endMeetingTask(taskNo, tx);
		
		return "success";
	}
	
	/**
	 * 判断是否继续流程
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String coundContinue(JBOTransaction tx) throws Exception{
		return coundContinue(taskNo, tx);
	}
	
	/**
	 * 判断是否继续流程
	 * @param taskNo
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String coundContinue(String taskNo,JBOTransaction tx) throws Exception{
		return flowService.coundContinue(taskNo, tx);
	}
	
	/**
	 * 获得并行分支数
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getForkNum(JBOTransaction tx) throws Exception{
		// Reads flowNo and phaseNo from the fields; there is no overload that takes them
		// explicitly.
		return flowService.getForkNum(flowNo, phaseNo, tx);
	}
	
	/**
	 * 判断下一个节点是否为并行汇总节点
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isJoinNode(JBOTransaction tx) throws Exception{
		return isJoinNode(taskNo,phaseAction, phaseOpinion, tx);
	}

	/**
	 * 判断下一个节点是否为并行汇总节点
	 * @param taskNo 任务编号
	 * @param phaseAction 任务操作编号
	 * @param phaseOpinion 阶段意见
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String isJoinNode(String taskNo, String phaseAction,
			String phaseOpinion, JBOTransaction tx) throws Exception{
		return flowService.isJoinNode(taskNo, phaseAction, phaseOpinion, tx);
	}
	
	/**
	 * 获得汇总节点的所有处理人
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getJoinUser(JBOTransaction tx) throws Exception{
		return getJoinUser(taskNo, phaseAction, phaseOpinion, tx);
	}
	
	/**
	 * 获得汇总节点的所有处理人
	 * @param taskNo 任务编号
	 * @param phaseAction 任务操作编号
	 * @param phaseOpinion 阶段意见
	 * @param tx JBO 事物对象
	 * @return
	 * @throws Exception
	 */
	public String getJoinUser(String taskNo, String phaseAction,
			String phaseOpinion, JBOTransaction tx) throws Exception{
		return flowService.getJoinUser(taskNo, phaseAction, phaseOpinion, tx);
	}
	
}
