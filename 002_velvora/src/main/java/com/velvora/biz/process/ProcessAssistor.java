package com.velvora.biz.process;

import com.velvora.are.jbo.JBOException;
import com.velvora.biz.process.data.HistoryTaskObject;
import com.velvora.biz.process.data.ProcessObject;
import com.velvora.biz.process.data.RelativeBusinessObject;

import java.util.List;

/**
 * @ClassName ProcessAssistor
 * @Description 流程辅助接口
 */
public interface ProcessAssistor extends Assistor{

	/**
	 * 流程启动前
	 * @param proInfo 流程基本信息(BO类型)
	 * @param phaseNo 流程启动节点信息(PhaseNo)
	 * @return
	 * @throws Exception 
	 */
	public String preStart(RelativeBusinessObject proInfo,String phaseNo)  throws Exception;
	
	/**
	 * 流程启动后
	 * @param objectType 申请类型
	 * @param objectNo 申请编号
	 * @param phaseNo 流程启动节点信息(PhaseNo)
	 * @param proInfo 流程基本信息(BO类型)
	 * @param objects 流程对象
	 * @return
	 * @throws Exception 
	 */
	public String postStart(String objectType, String objectNo,String phaseNo,RelativeBusinessObject proInfo,List<ProcessObject> objects) throws Exception;

	/**
	 * 流程抽回前
	 * @param objectNo 申请编号(AppNo) 
	 * @param proInfo 流程现有数据(BO类型)
	 * @return
	 * @throws Exception 
	 */
	public String preRestart(String objectNo,RelativeBusinessObject proInfo) throws Exception;
	
	
	/**
	 * 流程抽回 后置
	 * @param objectNo 申请编号(AppNo)
	 * @param proInfo 流程现有数据(BO类型)
	 */
	public String postRestart(String objectNo,RelativeBusinessObject proInfo);
	
	
	/**
	 * 流程复议后置
	 * @param taskNo 当前阶段编号(TaskNo)
	 * @param userID 处理人用户编号
	 * @param opinion 阶段意见(PhaseOpinion)
	 * @return
	 * @throws Exception 
	 */
	public String postReConsider(String taskNo, String userID,String opinion) throws Exception;
	
	/**
	 * 任务结束后置方法
	 * @param taskNo 当前阶段编号(TaskNo)
	 * @param userID 处理人用户编号
	 * @return
	 * @throws Exception 
	 */
	public String postCloseTask(String taskNo, String userID) throws Exception;
	
	/**
	 * 强行停止流程，删除相关流程数据
	 * @param objectType 申请类型
	 * @param objectNo 申请编号
	 * @param flowNo 流程编号
	 * @param phaseNo 阶段编号
	 * @return
	 * @throws Exception 
	 */
	public String doDelete(String objectType, String objectNo,String flowNo,String phaseNo) throws Exception;
	
	/**
	 * 提交前置
	 * @param proInfo 流程现有数据(BO类型)
	 * @param taskNo 阶段任务编号(TaskNo)
	 * @return
	 * @throws Exception 
	 */
	public String preCommit(RelativeBusinessObject proInfo,String taskNo) throws Exception;

	/**
	 * 提交前置辅助动作
	 * @param taskNo 阶段任务编号(TaskNo)
	 * @param phaseAction 任务操作编号
	 * @return
	 * @throws Exception 
	 */
	public String preCommitAssistant(String taskNo,String phaseAction) throws Exception;
	
	/**
	 * 提交后置
	 * @param flowNo 流程编号
	 * @param phaseNo 阶段编号
	 * @param objectType 申请类型(ObjectType)
	 * @param objectNo 申请编号(AppNo)
	 * @param phaseAction 任务操作编号
	 * @param phaseOpinion 阶段意见
	 * @param billInfo 业务数据(BO类型)
	 * @param proInfo 流程现有数据
	 * @param nextPhaseNo 下一阶段编号
	 * @param nextUserID 下一处理人
	 * @return
	 */
	public String commitAssistant(String flowNo,String phaseNo,String objectType,String objectNo,String phaseAction, String phaseOpinion,
			RelativeBusinessObject billInfo,List<ProcessObject> proInfo,String nextPhaseNo,String nextUserID) ;
	
	/**
	 * 发起会签任务后置动作
	 * @return
	 */
	public String addVoteAssistant(String taskNo,String userID, String forkIds);

	/**
	 * 移除会签任务辅助动作
	 * 
	 * @return
	 */
	public String removeVoteAssistant(String taskNo, String userID, String flowTasks);

	/**
	 * 执行提交表决动作
	 * @param flowNo 流程编号
	 * @param phaseNo 阶段编号
	 * @param objectType 申请类型
	 * @param objectNo 申请编号(AppNo)
	 * @param phaseAction 任务操作编号
	 * @param phaseOpinion 阶段意见
	 * @param opinionNo 意见编号
	 * @param billInfo 业务数据(BO类型)
	 * @param proInfo 流程数据
	 * @return
	 */
	public String commitVoteAssistant(String flowNo,String phaseNo,String objectType,String objectNo,String phaseAction,
			String phaseOpinion, String opinionNo,RelativeBusinessObject billInfo,ProcessObject proInfo);

	/**
	 * 从公共任务池中获取新任务
	 * @param taskNo 任务编号(TaskNo)
	 * @param userID 登录用户
	 * @param phaseNo 阶段编号(PhaseNo)
	 * @return
	 */
	public String takeTaskFromPoolAssistant(String taskNo, String userID,
			String phaseNo);

	/**
	 * 任务池任务调整
	 * @param taskNo 任务编号(TaskNo)
	 * @param userID 指定用户
	 * @param phaseNo 阶段编号(PhaseNo)
	 * @return
	 */
	public String taskPoolAdjustAssistant(String taskNo, String userID,
			String phaseNo);

	/**
	 * Gives a pool task back to the pool for the given phase.
	 */
	public String returnToPoolAssistant(String taskNo, String phaseNo);

	/**
	 * Looks up the role of the user in the given flow.
	 */
	public String getRole(String flowNo, String userID);

	/** 
	 * 申请存档 操作
	 * @param TaskNo
	 * @param userId
	 * @return
	 */
	public String taskAchive(String TaskNo,String userId);

	/** 
	 * 取消存档
	 * @param TaskNo
	 * @param userId
	 * @return
	 */
	public String cancelAchive(String TaskNo,String userId) ;

	/**
	 * 判断流程是否能撤销
	 * 
	 * @param taskNo 任务编号
	 * @param userID
	 * @param phaseNo
	 * @return 是否能进行撤回操作
	 */
	public boolean canWithdraw(String taskNo,String userID,String phaseNo);

	/**
	 * 执行撤回操作
	 * @param taskNo 任务编号
	 * @param userId 用户编号
	 * @return
	 */
	public String doWithdraw(String taskNo,String userId);
	
	/**
	 * 撤回后置辅助方法
	 * @param objectType
	 * @param objectNo
	 * @param phaseNo
	 * @param proInfo
	 * @return
	 */
	public String postWithdraw(String objectType,String objectNo,String phaseNo,List<ProcessObject> proInfo) ;

	/**
	 * 撤回会签任务
	 * @param taskNo
	 * @param userID
	 * @param opinionNo
	 * @throws Exception 
	 */
	public void withdrawForVoteAssistant(String taskNo, String userID,
			String opinionNo) throws Exception ;

	/**
	 * 退回前置
	 * @param taskNo 任务编号
	 * @param userID 当前处理人ID
	 * @return
	 * @throws Exception 
	 */
	public String preTaskReturn(String taskNo,String userID) throws Exception;
	
	/**
	 * 退回后置辅助方法
	 * @param objectType
	 * @param objectNo
	 * @param phaseNo
	 * @param returnPoint
	 * @param proInfo
	 * @return
	 */
	public String postTakeReturn(String objectType,String objectNo,String phaseNo, String returnPoint,List<ProcessObject> proInfo);
	
	/**
	 * 根据条件判断是否能进行退回操作
	 * @param taskNo
	 * @param userID
	 * @return
	 */
	public String canTakeback(String taskNo,String userID) ;
	
	
	/**
	 * Carries out the takeback; canTakeback is the matching check for it.
	 */
	public String doTakeback(String taskNo, String userID) ;
	
	/**
	 * 退回后置辅助方法
	 * @param objectType
	 * @param objectNo
	 * @param flowNo
	 * @param phaseNo
	 * @param proInfo
	 * @return
	 */
	public String postTakeback(String objectType,String objectNo,String flowNo,String phaseNo, List<ProcessObject> proInfo);
	
	
	/**
	 * 获取处理活动历史
	 * @param objectType 申请类型
	 * @param objectNo 申请编号
	 * @throws JBOException 
	 */
	public List<HistoryTaskObject> getProcessHistory(String objectType, String objectNo) throws JBOException ;

	/**
	 * 获取部分的处理活动历史
	 * @param objectType
	 * @param objectNo
	 * @throws JBOException 
	 */
	public List<HistoryTaskObject> getPartProcessHistory(String objectType, String objectNo) throws JBOException ;
		
	/**
	 * 获取当前阶段所关联的子阶段任务数
	 * @param taskNo 任务编号(TaskNo)
	 * @param objectType 对象类型
	 * @throws JBOException 
	 */
	public int getChildTaskCount(String taskNo, String objectType) throws JBOException;

	/**
	 * 用户变更辅助操作
	 * @param taskNo 任务编号(TaskNo)
	 * @param userID 指定用户
	 * @param flowNo 流程编号
	 * @return
	 * @throws Exception 
	 */
	public String changeUserAssistant(String taskNo, String userID,
			String flowNo) throws Exception;

	/**
	 * Returns the user's past activities in the flow; the second overload also narrows the result
	 * by task.
	 */
	public String[] getHisActivities(String flowNo, String userID);

	public String[] getHisActivities(String flowNo, String userID, String taskNo);

	/**
	 * Restores a finished task for the object and flow.
	 */
	public String restoreEndTask(String objectNo, String objectType,
			String flowNo);
	
	/**
	 * 流程动作执行前的前置检查
	 * @param objectNo
	 * @param flowNo
	 * @return
	 * @throws Exception
	 */
	public String preCheck(String objectNo,String flowNo) throws Exception;
	
	/**
	 * 获取流程实例编号
	 * @param objectNo
	 * @param objectType
	 * @return
	 * @throws Exception
	 */
	public String getProcessInstNo(String objectNo, String objectType) throws Exception ; 
}
