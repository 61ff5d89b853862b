package com.velvora.biz.process.action;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.log.Log;
import com.velvora.are.util.StringFunction;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.ProcessService;
import com.velvora.biz.process.ProcessServiceFactory;

import java.util.ArrayList;

/**
 * Workflow helper whose methods read the process fields set through the setters, so those fields
 * must be set before a method is called.
 */
public class BusinessActivityActionX extends BaseAssistor{
	
	private String bizProcessTaskID;
	private String bizProcessObjectID;
	
	private String processDefID;
	private String processInstID;
	private String processAction;
	private String processOpinion;
	private String processTaskID;
	private String activityID;
	private String userID;
	private String property;
	
	
	private JBOFactory f = JBOFactory.getFactory();
	private Log logger = ARE.getLog(getClass());

	/**
	 * 获取工作流程中任务前置的节点
	 * @return preActivityID 前置节点
	 * @throws Exception
	 */
	public String getPreActivityID() throws Exception {
		String preActivityID = "";		
		try {
			ProcessService ps = ProcessServiceFactory.getService();		
			// An empty result from the process service is treated as an error here, because it
			// means the previous activity could not be found uniquely.
			preActivityID = ps.getPreActivity(processDefID, processTaskID, activityID);
			if ("".equals(preActivityID)) {
				throw new Exception("流程上一节点不唯一，请检查流程。processTaskID["+processTaskID+"],activityID["+activityID+"]");
			}
			return preActivityID;
		} catch (Exception e) {
			throw new Exception("获取流程上一节点失败。processTaskID["+processTaskID+"],activityID["+activityID+"]",e);
		}
	}
	
	/**
	 * 获取流程中的下一执行任务可执行角色
	 * @return sRole 可执行角色列表
	 * @throws Exception 
	 */
	public String getNextTaskRole() throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();		
		return ps.getNextOptionalRole(processDefID,processAction,processTaskID);
	}
	/**
	 * 获取流程中的下一执行任务所有的可执行人员
	 * @return sReturn 可执行人员信息列表（JSON格式）
	 * @throws Exception
	 */
	public String getTaskParticipants(Transaction Sqlca) throws Exception {
		String[] users = getTaskParticipantsFromPE(processDefID, processAction, processTaskID, userID, Sqlca);
		return getUsersWithOrgInfoJSON(users);
	}
	/**
	 * 获取流程中的下一执行任务所有的可执行人员
	 * @param processDefID 流程名称
	 * @param processAction
	 * @param processTaskID 流程任务编号
	 * @param userID
	 * @param Sqlca
	 * @return users 任务所有的可执行人员列表
	 * @throws Exception
	 */
	public String[] getTaskParticipantsFromPE(String processDefID, String processAction,
			String processTaskID, String userID, Transaction Sqlca) throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca", Sqlca);
		return ps.getNextOptionalUsers(processDefID, processAction, processTaskID, userID);
	}
	/**
	 * 获取流程中的当前执行任务所有的可执行人员
	 * @param Sqlca
	 * @return sReturn 可执行人员信息列表（JSON格式）
	 * @throws Exception
	 */
	public String getCurTaskParticipants(Transaction Sqlca) throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca", Sqlca);
		String[] users = ps.getCurOptionalUsers(processDefID, processAction, processTaskID, userID);
		return getUsersWithOrgInfoJSON(users);
	}
	
	/**
	 * 获取执行任务的所有可执行人员
	 * @param processDefID 流程名称
	 * @param processAction
	 * @param processTaskID	执行任务编号
	 * @param Sqlca	资源变量
	 * @return users 任务所有的可执行人员列表
	 */
	public String[] getTaskParticipants(
			String processDefID, String processAction,
			String processTaskID, String userID, Transaction Sqlca) throws Exception {
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca", Sqlca);
		String[] users = ps.getNextOptionalUsers(processDefID, processAction, processTaskID, userID);
		
		// A null or empty result becomes a single "" entry so the loop runs once and the fallback
		// below has something to return.
		if (users == null || users.length == 0) {
			users = new String[1];
			users[0] = "";
		}
		
		//UserInfo 相关信息执行数据库查询
		String[] sUserValue = new String[users.length];
		String sql;
		BizObjectManager bom = f.getManager("jbo.sys.USER_INFO");
		for(int i=0;i<users.length;i++){
			// This skips null entries and strings made only of spaces, since splitting those gives
			// no tokens. Only the first space-separated token is used as the user ID, so "u01
			// Alice" looks up "u01".
			if(users[i]!=null && users[i].split(" ").length>=1){
				sql = 	"select * "+
						"from O,jbo.sys.USER_ROLE UR,jbo.awe.AWE_ROLE_INFO RI "+ 
						" where O.UserID = UR.UserID and UR.RoleID = RI.RoleID "+
						"and O.UserID=:UserID";
				// Only one row is taken, so a user with several roles still produces a single
				// entry.
				BizObject bo =	bom.createQuery(sql).setParameter("UserID", users[i].split(" ")[0]).getSingleResult(false);
				if(bo!=null){
					sUserValue[i] = bo.getAttribute("UserID").toString() + " " +
							bo.getAttribute("UserName").toString()+" "+
							bo.getAttribute("RoleID").toString()+" "+
							bo.getAttribute("RoleName").toString();
				}
			}
		}
		//sql执行不成功，返回原始的数值
		for(int i=0;i<users.length;i++){
			if(sUserValue[i] == null) sUserValue[i] = users[i];
		}
		return sUserValue;
	}

	/**
	 * 获取流程中的下一节点名称
	 * @return sNextPhaseName 下一节点名称
	 * @throws Exception
	 */
	public String getNextActivityName(Transaction Sqlca) throws Exception{
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca",Sqlca);
		return ps.getNextActivityName(processDefID,processInstID,processTaskID,processAction,processOpinion);
	}
	
	/**
	 * 获取流程中的下一节点信息
	 * @return sPhaseInfo 下一节点信息（包括字符串和节点名称）
	 * @throws Exception
	 */
	public String getNextActivityInfo(Transaction Sqlca) throws Exception{
		return getNextActivityName(Sqlca); // the service text already starts with "下一阶段:"
	}
	/**
	 * 获取工作流中的下一节点的类型
	 * @return TaskName Task/CounterSign
	 * @throws Exception
	 */
	public String getNextState(Transaction Sqlca)throws Exception{
		String TaskName="";
		ProcessService ps = ProcessServiceFactory.getService();
		ps.set("Sqlca",Sqlca);
		TaskName=ps.getNextState(processDefID, processInstID, processTaskID, processAction,processOpinion);
		// Any next state not starting with "CounterSign" is reported as "Task".
		if(TaskName.startsWith("CounterSign"))
			return "CounterSign";
		else
			return "Task";
	}
	
	/**
	 * 获取当前流程节点的是否为任务池
	 * @return TRUE/FALSE 是/否
	 * @throws Exception 
	 */
	public String isTaskPool() throws Exception {
		// This overwrites activityID with the task's PhaseNo. If the task row is missing, the
		// previously set activityID is kept and only an error is logged.
		BizObjectManager bom = f.getManager(getBizProcessTaskClaz(processDefID));
		BizObject bo = bom.createQuery("SerialNo =:SerialNo").setParameter("SerialNo",bizProcessTaskID).getSingleResult(false);
		if(bo!=null){
			activityID= bo.getAttribute("PhaseNo").toString();
		}else
		{
			logger.error("获取应用系统阶段编号出错");		
		}
		ProcessService ps=ProcessServiceFactory.getService();
		String isPool = ps.getActivityProperty(processDefID, processTaskID, activityID,"ISPOOL");
		// Any non-empty property value counts as TRUE, including values such as "0".
		if (!"".equals(isPool) && isPool!=null) {
			return "TRUE";
		} else {
			return "FALSE";
		}
	}
	
	/**
	 * 获取当前流程节点的是否为并发节点
	 * @return ISFORK TRUE/FALSE -是/否
	 * @throws Exception
	 */
	public String isFork() throws Exception {
		ProcessService ps=ProcessServiceFactory.getService();	
		String isFork = ps.getActivityProperty(processDefID, processTaskID, activityID,"ISFORK");
		if (!"".equals(isFork) && isFork!=null) {
			return "TRUE";
		} else {
			return "FALSE";
		}
	}
	
	/**
	 * 获取当前流程节点的任务类型
	 * @return
	 */
	public String getCurrentState() throws Exception{
			// Matching is by prefix only, and any unknown prefix falls back to "Task".
			if(activityID.startsWith("CounterSign"))
				return "CounterSign";
			else if(activityID.startsWith("Task"))
				return "Task";
			else if(activityID.startsWith("End"))
				return "End";
			else if(activityID.startsWith("Fork"))
				return "Fork";
			else return "Task";
	}
	
	/**
	 * 检查当前阶段编号，应用系统里的当前阶段编号有可能会是以","隔开的多个阶段编号
	 * 这个方法主要用于某些tf页面与进入页面的来源页面的去向校验是否相同，以免出现问题
	 * @return
	 */
	public String checkActivityID(){
		String curPhaseNo="";
		
	    try{  
			// A lookup failure is only logged, which leaves curPhaseNo empty.
			BizObjectManager bom = f.getManager(getBizProcessObjectClaz(processDefID));
			BizObject bo = bom.createQuery("SerialNo = :SerialNo").setParameter("SerialNo", bizProcessObjectID).getSingleResult(false);
			
		    //获取PhaseNo
		    if(bo != null){
		    	curPhaseNo = bo.getAttribute("PhaseNo").getString();
		    }
	    }catch(JBOException e){
		    logger.debug("获取应用系统阶段编号出错",e);
		}
	    
	    // PhaseNo may list several phases separated by commas. For example, "0010,0020" matches an
	    // activityID of "0020" and returns SUCCESS.
	    String[] phaseNos = StringFunction.toStringArray(curPhaseNo, ",");
	    boolean flag = false;
	    for(int i=0;i<phaseNos.length;i++)
	    {
	    	if(activityID.equals(phaseNos[i]))
	    	{
	    		flag = true; break;
	    	}
	    }
	    
	    if(flag)
	    	return "SUCCESS";
	    else 
	    	return "FAILURE";
	    
	}
	
	/**
	 * 获取流程节点的属性值
	 * @return
	 */
	public String getPhaseProperty(){
		ProcessService ps = ProcessServiceFactory.getService();
		return ps.getActivityProperty(processDefID, processTaskID, activityID, property);
	}

	/**
	 * 获取带有机构ID和名称信息的所有用户列表的JSON格式
	 * @param sUsers
	 * @return
	 * @throws Exception
	 */
	public String getUsersWithOrgInfoJSON(String[] sUsers) throws Exception
	{
		return userListToJSON(getUsersWithOrgInfo(sUsers));
	}
	
	/**
	 * 获取带有机构ID和名称信息的所有用户列表
	 * @param sUsers 用户ID列表
	 * @return usersWithOrgInfoList 带有机构ID和名称信息的所有用户列表
	 * @throws Exception
	 */
	public ArrayList<String> getUsersWithOrgInfo(String[] sUsers) throws Exception
	{
		
		BizObjectManager bom = f.getManager("jbo.sys.USER_INFO");
		ArrayList<String> userValueList = new ArrayList<String>();
		
		String sql;
		if (sUsers == null || sUsers.length == 0) {
			sUsers = new String[1];
			sUsers[0] = "";
		}
		
		//连接对象库，查询用户的机构编号和名称相关信息
		for(int i=0;i<sUsers.length;i++){			
			// The same filtering applies as in getTaskParticipants: null or all-space entries are
			// skipped, and only the first token is used as the user ID.
			if(sUsers[i]!=null && sUsers[i].split(" ").length >= 1){
				sql = "select * from O,jbo.awe.ORG_INFO OI "+
						"where O.BelongOrg = OI.OrgID "+
						"and O.UserID=:UserID";
				// Users whose BelongOrg has no ORG_INFO row get no result and are left out of the
				// list.
				BizObject bo =	bom.createQuery(sql).setParameter("UserID", sUsers[i].split(" ")[0]).getSingleResult(false);
				if(bo!=null){
					userValueList.add(bo.getAttribute("UserID").toString() + " " +
							bo.getAttribute("UserName").toString() + " " + 
							bo.getAttribute("OrgID").toString() + " " +
							bo.getAttribute("OrgName").toString());
				}
			}
		}
		//sql执行不成功，返回原始的数值
		if(userValueList.size() == 0) {
			for(String user : sUsers){
				userValueList.add(user);
			}
		}
		return userValueList;
	}
	
	/**
	 * 将用户列表字符串转换为JSON的格式返回
	 * @param userList 用户列表
	 * @return sReturn 用户列表的JSON形式
	 */
	public String userListToJSON(ArrayList<String> userList)
	{
		String sReturn="";
		
		// An empty list produces "" rather than an empty bracket pair.
		if(userList == null || userList.size() == 0){
			return "";
		}
		
		for(String userValue : userList) {
			// Each value is wrapped with its backslashes and quotes escaped. For example, ["a b",
			// "c d"] becomes ["a b"],["c d"] once the trailing comma is removed.
			sReturn += "[\"" + String.valueOf(userValue).replace("\\", "\\\\").replace("\"", "\\\"") + "\"],";
		}

		if (sReturn.length()>0)
		{
			// This drops the trailing comma left by the last loop pass.
			sReturn = sReturn.substring(0,sReturn.length()-1);
		}
		return sReturn;
	}
	

	//---------------------- /Getter Setter ---------------------//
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
	 * @return the processAction
	 */
	public String getProcessAction() {
		return processAction;
	}

	/**
	 * @param processAction the processAction to set
	 */
	public void setProcessAction(String processAction) {
		/**此名称为“,”分隔的单子*/
		this.processAction = processAction.replace('@', ',');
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

	/**
	 * @return the processOpinion
	 */
	public String getProcessOpinion() {
		return processOpinion;
	}

	/**
	 * @param processOpinion the processOpinion to set
	 */
	public void setProcessOpinion(String processOpinion) {
		this.processOpinion = processOpinion;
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
	public void setUserID(String userID) {
		this.userID = userID;
	}
	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @param property the property to set
	 */
	public void setProperty(String property) {
		this.property = property;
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
	
}
