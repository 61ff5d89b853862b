/*
 * Holds workflow request parameters that callers fill through setters before invoking one action
 * method, and carries out that action against the flow tables and the flow model JSON files in a
 * configured directory. Catalog methods switch a flow's isInUse flag, copyFlow clones a flow's
 * catalog entry, model rows and JSON file, and compareFile, coverTheFile and deleteFile handle an
 * uploaded ".temp" model file named after flowName. Every model file path goes through modelFile,
 * which confines it to the model directory. The task methods add assist users to a task and hand a
 * running task to a delegate and back, recording the original handler in the task's owner column.
 */
package com.velvora.biz.workflow.util;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.awe.Configure;
import com.velvora.awe.util.DateXHelp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * <p>
 * Title:FlowActionExt.java
 * </p>
 * <p>
 * Description:流程引擎流程扩展方法
 * </p>
 */
public class FlowActionExt {

	/**
	 * Request parameters; each action method reads only the ones it needs, so the caller must set
	 * those first, and unset ones reach queries as null.
	 */
	private String objectType;
	private String objectNo;
	private String flowNo;
	private String applyType;
	private String phaseNo;
	private String userID;
	private String orgID;
	private String taskNo;
	private String phaseAction;
	private String phaseOpinion;
	private String returnPoint;
	private String recommit;
	private String selectedTaskNo;

	/**
	 * Created in the constructor; genFlowModel forwards to it to rebuild a flow's model tables
	 * from its JSON model.
	 */
	private FlowServiceExt flowServiceExt;

	/**
	 * copyFlow参数
	 */
	private String oldFlowNo;
	/**
	 * flowName also serves as the base name of the uploaded ".temp" file in compareFile,
	 * coverTheFile and deleteFile.
	 */
	private String flowName;
	private String version;
	private String baseFlowNo;
	private String initPhase;
	/**
	 * coverTheFile rewrites an existing flow's catalog row and model tables only when this equals
	 * exactly "yes".
	 */
	private String updateModel;

	/**
	 * 任务辅助参数
	 */
	private String status;

	// 流程模型文件所在目录
	public String flowModelPath = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	//是否更新流程模型
	public String getUpdateModel() {
		return updateModel;
	}

	public void setUpdateModel(String updateModel) {
		this.updateModel = updateModel;
	}

	public String getOldFlowNo(){
		return oldFlowNo;
	}

	public void setOldFlowNo(String oldFlowNo){
		this.oldFlowNo = oldFlowNo;
	}

	public String getFlowName(){
		return flowName;
	}

	public void setFlowName(String flowName){
		this.flowName = flowName;
	}

	public String getVersion(){
		return version;
	}

	public void setVersion(String version){
		this.version = version;
	}

	public String getBaseFlowNo(){
		return baseFlowNo;
	}

	public void setBaseFlowNo(String baseFlowNo){
		this.baseFlowNo = baseFlowNo;
	}

	public String getInitPhase(){
		return initPhase;
	}

	public void setInitPhase(String initPhase){
		this.initPhase = initPhase;
	}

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

	public String getSelectedTaskNo() {
		return selectedTaskNo;
	}

	public void setSelectedTaskNo(String selectedTaskNo) {
		this.selectedTaskNo = selectedTaskNo;
	}

	public FlowActionExt() {
		// The field initialiser has just set flowModelPath to null, so the check below always
		// passes here; exceptions are only printed, which can leave flowModelPath null and make
		// later modelFile calls resolve against the text "null".
		flowServiceExt = new FlowServiceExt();

		// 流程模型路径
		if (flowModelPath == null) {
			try {
				flowModelPath = Configure.getInstance().getConfigure("FlowModelPath");
				if (StringX.isEmpty(flowModelPath)) {
					flowModelPath = "/tmp/flow";
				}
				flowModelPath = ARE.replaceARETags(flowModelPath);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The condition isInUse<>:isInUse makes the update touch only rows not already set to "1", so
	 * "error" comes back both when flowNo is unknown and when the flow is already enabled.
	 */
	public String enableFlowCatalog(JBOTransaction tx) throws JBOException {
		BizObjectManager fcm = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");
		int result = fcm.createQuery("update O set isInUse=:isInUse where flowNo=:flowNo and isInUse<>:isInUse ")
				.setParameter("flowNo", flowNo)
				.setParameter("isInUse", "1")
				.executeUpdate();
		if (result > 0) {
			return "success";
		} else {
			return "error";
		}
	}
	/**
	 * Same update pattern as enableFlowCatalog with the value "2"; a flow already at "2" yields
	 * "error".
	 */
	public String disableFlowCatalog(JBOTransaction tx) throws JBOException {
		BizObjectManager fcm = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");

		int result = fcm.createQuery("update O set isInUse=:isInUse where flowNo=:flowNo and isInUse<>:isInUse ")
				.setParameter("flowNo", flowNo)
				.setParameter("isInUse", "2")
				.executeUpdate();
		if (result > 0) {
			return "success";
		} else {
			return "error";
		}
	}

	/**
	 * Needs oldFlowNo, flowNo, flowName, version, baseFlowNo and initPhase set beforehand. The new
	 * catalog row starts with isInUse "2", the value disableFlowCatalog writes.
	 */
	public String copyFlow(JBOTransaction tx) throws Exception {
		BizObjectManager fcm = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");
		BizObjectManager fmm = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_MODEL");

		BizObject fcBo = fcm.newObject();
		fcBo.setAttributeValue("baseFlowNo", baseFlowNo);
		fcBo.setAttributeValue("version", version);
		fcBo.setAttributeValue("flowNo", flowNo);
		fcBo.setAttributeValue("flowName", flowName);
		fcBo.setAttributeValue("initPhase", initPhase);
		fcBo.setAttributeValue("isInUse", "2");

		fcm.saveObject(fcBo);

		// Flow_Model
		List<BizObject> fmBoList = fmm.createQuery("select * from O where flowNo=:flowNo ")
				.setParameter("flowNo", oldFlowNo)
				.getResultList(false);
		BizObject tempBo;
		// Each model row of the old flow is copied attribute by attribute into a new object and
		// only its flowNo is changed, so the new flow gets the same number of rows.
		for (BizObject fmBo: fmBoList) {
			tempBo = fmm.newObject();
			tempBo.setAttributesValue(fmBo);
			tempBo.setAttributeValue("flowNo", flowNo);
			fmm.saveObject(tempBo);
		}

		File oldFlowFile = modelFile(this.oldFlowNo + ".json");
		File flowFile = modelFile(this.flowNo + ".json");
		// Without an old JSON file only the table rows are copied and the method still returns
		// "success".
		if (oldFlowFile.exists()) {
			if (!flowFile.exists()) {
				flowFile.createNewFile();
			}
			ARE.getLog(getClass()).trace("file exists:"+oldFlowFile.getAbsolutePath());
			StringBuffer sBuf = new StringBuffer();
			try(FileInputStream fis = new FileInputStream(oldFlowFile);
				BufferedReader bReader = new BufferedReader(new InputStreamReader(fis, "utf-8"))) {
				String line = null;
				// readLine drops line terminators, so the lines are joined with no separator
				// before being decoded as one JSON document.
				while((line = bReader.readLine()) != null) {
					sBuf.append(line);
				}
			}
			Json flowJsonObj = JsonDecoder.decode(sBuf.toString());

			// The identity fields are rewritten both at the top level and inside model.properties
			// so that the copy names the new flow everywhere; other model content is kept as read.
			flowJsonObj.putElement("modelId", this.flowNo)
						.putElement("name", this.flowName);
			Json model = flowJsonObj.getJson("model");
			Json modelProp = model.getJson("properties");
			modelProp.putElement("process_id", this.flowNo);
			modelProp.putElement("name", this.flowName);
			modelProp.putElement("process_baseflowno", this.baseFlowNo);
			modelProp.putElement("process_version", this.version);
			modelProp.putElement("process_initphase", this.initPhase);

			//写入到新流程的.json文件
			try(FileOutputStream fos = new FileOutputStream(flowFile);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "utf-8"))) {
				writer.write(JsonEncoder.encode(flowJsonObj));
				writer.flush();
				writer.close();
			}
		}
		return "success";
	}

	/**
	 * Joins the name to flowModelPath and rejects it unless its canonical path lies under the
	 * canonical model directory. Example: with "/tmp/flow", "A.json" gives "/tmp/flow/A.json" and
	 * is returned, while "../x.json" resolves to "/tmp/x.json" and throws IOException.
	 */
	private File modelFile(String name) throws IOException {
		File file = new File(this.flowModelPath + "/" + name);
		String basePath = new File(String.valueOf(this.flowModelPath)).getCanonicalPath();
		// The trailing separator stops a sibling such as "/tmp/flowX/a.json" from passing the
		// prefix test against "/tmp/flow".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("invalid flow model file name: " + name);
		}
		return file;
	}

	/**
	 * Returns "Y" or "N" for flowNo + ".json"; a flowNo whose path leaves the model directory
	 * throws instead.
	 */
	public String isFlowJsonExists() throws Exception {
		File flowFile = modelFile(this.flowNo + ".json");

		if (flowFile.exists()) {
			return "Y";
		} else {
			return "N";
		}
	}

	/**
	 * Reads flowName + ".temp", takes model.properties.process_id as the flow number and answers
	 * "YES" if FLOW_CATALOG already has that flowNo, "NO" if not, and "ERROR" when the text does
	 * not decode to JSON. A missing temp file throws from the stream constructor.
	 */
	public String compareFile() throws Exception {
		String isExist = null;
		// 读取流程中的临时文件
		File flowFile = modelFile(this.flowName + ".temp");
		StringBuffer sBuf = new StringBuffer();
		try (FileInputStream fis = new FileInputStream(flowFile);
			 BufferedReader bReader = new BufferedReader(new InputStreamReader(fis, "utf-8"))) {
			String line = null;
			while ((line = bReader.readLine()) != null) {
				sBuf.append(line);
			}
		}
		Json flowJsonObj = JsonDecoder.decode(sBuf.toString());

		String modelId = null;
		if(flowJsonObj != null) {
			Json model = flowJsonObj.getJson("model");
			Json modelProp = model.getJson("properties");
			modelId = modelProp.getString("process_id");
			// This query is built without a transaction, so it does not see uncommitted changes
			// made through a caller's tx.
			List<BizObject> flowList = JBOFactory.createBizObjectQuery("jbo.sys.FLOW_CATALOG",
					"select flowNo from O where flowNo=:flowNo")
					.setParameter("flowNo", modelId)
					.getResultList(false);
			if (flowList != null && flowList.size() > 0 ) {
				isExist = "YES";
			} else {
				isExist = "NO";
			}
		} else{
			isExist = "ERROR";
		}
		return isExist;
	}

	/**
	 * Imports the uploaded temp model: an existing flow is overwritten on disk (and in the tables
	 * if updateModel is "yes"), while a new flow gets a catalog row and model tables, and an
	 * undecodable upload is deleted. Always returns "SUCCESS".
	 */
	public String coverTheFile(JBOTransaction tx) throws Exception {
		BizObjectManager fcm = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");

		// 读取流程中的临时文件
		File flowFile = modelFile(this.flowName + ".temp");
		StringBuffer sBuf = new StringBuffer();
		if(flowFile.exists()){
			try (FileInputStream fis = new FileInputStream(flowFile);
				 BufferedReader bReader = new BufferedReader(new InputStreamReader(fis, "utf-8"))) {
				String line = null;
				while ((line = bReader.readLine()) != null) {
					sBuf.append(line);
				}
			}
		}
		Json flowJsonObj = JsonDecoder.decode(sBuf.toString());
		String modelId = null;
		File oldFile = null;
		File baseFlowFile = new File(this.flowModelPath + "/" + this.flowName);
		if(flowJsonObj != null) {

			Json model = flowJsonObj.getJson("model");
			Json modelProp = model.getJson("properties");
			modelId = modelProp.getString("process_id");
			// These locals shadow the fields of the same name, so the catalog values come from the
			// uploaded file, not from the setters.
			String baseFlowNo = modelProp.getString("process_baseflowno");
			String flowName = modelProp.getString("name");
			String version = modelProp.getString("process_version");
			String initPhase = modelProp.getString("process_initphase");
			//将上传的JSON文件转化完成后，再用临时文件替换原始文件
			oldFile = modelFile(modelId + ".json");
			// compareFile reads and decodes the same temp file again and returns "YES" when
			// process_id is already a catalog flowNo.
			String isCompare = this.compareFile();
			if ("YES".equals(isCompare)) {
				if ("yes".equals(this.updateModel)) {
					// The catalog row is reset to isInUse "2" along with the new attributes,
					// before the model tables are regenerated in "Full" mode.
					fcm.createQuery("update O set baseFlowNo=:baseFlowNo, version=:version, flowName=:flowName, initPhase=:initPhase, isInUse=:isInUse where flowNo=:flowNo")
							.setParameter("baseFlowNo", baseFlowNo)
							.setParameter("version", version)
							.setParameter("flowName", flowName)
							.setParameter("initPhase", initPhase)
							.setParameter("isInUse", "2")
							.setParameter("flowNo", modelId)
							.executeUpdate();
					genFlowModel(modelId, model, "Full");
				}
				//将文件名由.temp修改为.json时，先删掉原文件，对文件进行删除操作
				if(!oldFile.delete()){
					ARE.getLog(getClass()).warn("delete["+oldFile.getAbsolutePath()+"] failed");
				}

				flowFile.renameTo(modelFile(modelId + ".json"));
			} else{
				//流程尚不存在时，将.temp文件改名为.json文件，并对流程各个表格进行入库操作
				flowFile.renameTo(modelFile(modelId + ".json"));
				BizObject fcBo = fcm.newObject();
				fcBo.setAttributeValue("baseFlowNo", baseFlowNo);
				fcBo.setAttributeValue("version", version);
				fcBo.setAttributeValue("flowNo", modelId);
				fcBo.setAttributeValue("flowName", flowName);
				fcBo.setAttributeValue("initPhase", initPhase);
				fcBo.setAttributeValue("isInUse", "2");
				fcm.saveObject(fcBo);
				genFlowModel(modelId, model, "Full");
			}

		}else{
			//临时文件无法解析时将其删除
			oldFile = modelFile(this.flowName + ".temp");
            if(!oldFile.delete()){
                ARE.getLog(getClass()).warn("delete["+oldFile.getAbsolutePath()+"] failed");
            }
		}
		return "SUCCESS";
	}

	public void genFlowModel(String modelId, Json model, String saveType)
			throws JBOException {
		flowServiceExt.genFlowModel(modelId, model, saveType);
	}


	/**
	 * Removes the uploaded flowName + ".temp" file, logging a warning instead of failing when the
	 * delete does not succeed.
	 */
	public void deleteFile(JBOTransaction tx) throws Exception {
		File flowFile = modelFile(this.flowName+".temp");
        if(!flowFile.delete()){
            ARE.getLog(getClass()).warn("delete["+flowFile.getAbsolutePath()+"] failed");
        }
	}

	/**
	 * 任务辅助(授权)
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String taskAssist(JBOTransaction tx) throws Exception {
		BizObjectManager userRelaManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_USER_RELA");
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");

		// Looks for an existing relation of this user to task taskNo; when one exists it is only
		// reactivated with status "1" and a new updateTime.
		BizObject bo = userRelaManager.createQuery("select * from O where userID=:userID and taskID=:taskID")
				.setParameter("taskID", taskNo)
				.setParameter("userID", userID)
				.getSingleResult(true);

		String dateStr = DateXHelp.getDateTimeString();
		if(bo != null){
			bo.setAttributeValue("updateTime", dateStr)
			.setAttributeValue("status", "1");
			userRelaManager.saveObject(bo);
		}else{
			// Otherwise the task row whose serialNo equals taskNo supplies objectType, objectNo
			// and flowNo for a new ASSIST relation; when no such task exists nothing is saved and
			// "success" is still returned.
			BizObject ftBo = ftManager.createQuery("select objectNo,objectType,flowNo from O where serialNo=:serialNo ")
					.setParameter("serialNo", taskNo)
					.getSingleResult(false);

			BizObject newBo = userRelaManager.newObject();
			if(ftBo != null){
				String objectType = ftBo.getAttribute("objectType").getString();
				String objectNo = ftBo.getAttribute("objectNo").getString();
				String flowNo = ftBo.getAttribute("flowNo").getString();

				newBo.setAttributeValue("objectType", objectType)
				.setAttributeValue("objectNo", objectNo)
				.setAttributeValue("flowNo", flowNo)
				.setAttributeValue("taskID", taskNo)
				.setAttributeValue("userID", userID)
				.setAttributeValue("relaType", "ASSIST")
				.setAttributeValue("inputTime", dateStr)
				.setAttributeValue("updateTime", dateStr)
				.setAttributeValue("status", "1");

				userRelaManager.saveObject(newBo);
			}
		}
		return "success";
	}

	/**
	 * 更新任务辅助人员状态
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String updateFlowUserRelaStatus(JBOTransaction tx) throws Exception {
		BizObjectManager userRelaManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_USER_RELA");
						// Sets the relation status to the status field for the taskNo and userID
						// pair and returns "success" whether or not any row matched.
						userRelaManager.createQuery("update O set status=:status where taskID=:taskID and userID=:userID  ")
				.setParameter("status", status)
				.setParameter("taskID", taskNo)
				.setParameter("userID", userID)
				.executeUpdate();
		return "success";
	}

	/**
	 * 任务委托
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String taskDelegate(JBOTransaction tx) throws Exception {
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
		BizObjectManager userManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.USER_INFO");

		// Only an unfinished task with no owner qualifies, so a task already delegated is not
		// found and the "no running task" message is returned.
		BizObject ft = ftManager.createQuery("select * from O where serialNo=:serialNo and endTime is null and owner is null")
				.setParameter("serialNo", taskNo)
				.getSingleResult(true);

		if(ft!=null){
			String tempUserID = ft.getAttribute("userID").getString();
			String tempFlowState = ft.getAttribute("flowState").getString();
			if("INPOOL".equals(tempFlowState)){
				return "当前任务是任务池中的待认领任务";
			}
			// Tasks in state WAIT or whose userID starts with "*" are refused, as the returned
			// message ties them to flow convergence control.
			if("WAIT".equals(tempFlowState) || tempUserID.startsWith("*")){
				return "当前任务用于流程汇聚时的控制";
			}

			if(tempUserID.equals(userID)){
				return "选择的委托代理人与任务的处理人相同";
			}

			// Joins USER_INFO to ORG_INFO on belongOrg, so a delegate with no matching
			// organisation counts as not found.
			BizObject user = userManager.createQuery("select  O.userName, oi.orgID, oi.orgName from O, jbo.sys.ORG_INFO oi where O.belongOrg=oi.orgID and o.userID=:userID")
					.setParameter("userID", userID)
					.getSingleResult(false);
			if(user == null){
				return "没找到委托代理人或其所属机构";
			}

			String _userName = user.getAttribute("userName").getString();
			String _orgID = user.getAttribute("orgID").getString();
			String _orgName = user.getAttribute("orgName").getString();

			// owner keeps the original handler so that taskDelegateBack can restore it. Example: a
			// task handled by U1 and delegated to U2 ends with owner U1 and userID U2, with U2's
			// name and organisation.
			ft.setAttributeValue("owner", tempUserID)
					.setAttributeValue("userID", userID)
					.setAttributeValue("userName", _userName)
					.setAttributeValue("orgID", _orgID)
					.setAttributeValue("orgName", _orgName);

			ftManager.saveObject(ft);
			return "success";
		}

		return "没找到在途任务";
	}

	/**
	 * 任务收回
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public String taskDelegateBack(JBOTransaction tx) throws Exception {
		BizObjectManager ftManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_TASK");
		BizObjectManager userManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.USER_INFO");

		// Unlike taskDelegate this query ignores owner, so a task that was never delegated is
		// found and then refused by the empty-owner check.
		BizObject ft = ftManager.createQuery("select * from O where serialNo=:serialNo and endTime is null ")
				.setParameter("serialNo", taskNo)
				.getSingleResult(true);

		if(ft!=null){
			String _owner = ft.getAttribute("owner").getString();

			if(StringX.isEmpty(_owner))
				return "当前任务没有进行委托代理";

			BizObject user = userManager.createQuery("select  O.userName, oi.orgID, oi.orgName from O, jbo.sys.ORG_INFO oi where O.belongOrg=oi.orgID and o.userID=:userID")
					.setParameter("userID", _owner)
					.getSingleResult(false);
			if(user == null){
				return "没找到原处理人或其所属机构";
			}

			String _userName = user.getAttribute("userName").getString();
			String _orgID = user.getAttribute("orgID").getString();
			String _orgName = user.getAttribute("orgName").getString();

			// Reverses taskDelegate: the owner becomes the handler again with the name and
			// organisation looked up for it, and owner is cleared. Example: owner U1 and userID U2
			// become owner null and userID U1.
			ft.setAttributeValue("owner", null)
					.setAttributeValue("userID", _owner)
					.setAttributeValue("userName", _userName)
					.setAttributeValue("orgID", _orgID)
					.setAttributeValue("orgName", _orgName);

			ftManager.saveObject(ft);
			return "success";
		}

		return "没找到在途任务";
	}
}
