package com.velvora.biz.workflow;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.awe.util.DateXHelp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the flows of a business object: one FLOW_OBJECT row per flow and its first task.
 */
public class FlowObject {

	/**
	 * Starts every flow of CODE_LIBRARY ApplyType/applyType (Attribute2, a comma list; ItemAttribute is
	 * the object type): a FLOW_OBJECT row at the flow's initial phase (FLOW_CATALOG.InitPhase, default
	 * 0010) and the first FLOW_TASK there for userId. A flow already started for the object is
	 * returned as it is. Returns the FLOW_OBJECT rows by flow number.
	 */
	public static Map<String, BizObject> CreateInstance(String applyType, String objectNo, String userId, JBOTransaction tx) throws Exception {
		BizObject at = JBOFactory.getBizObjectManager(tx, "jbo.sys.CODE_LIBRARY")
				.createQuery("select ItemAttribute,Attribute2 from O where CodeNo='ApplyType' and ItemNo=:ItemNo")
				.setParameter("ItemNo", applyType).getSingleResult(false);
		// No CODE_LIBRARY row and a blank Attribute2 both end in S0001, so no FLOW_OBJECT row is
		// written for an unknown apply type.
		String flows = at == null ? null : FlowPhase.get(at, "Attribute2");
		if (StringX.isSpace(flows)) throw new FlowException(FlowException.S0001_FLOW_MODEL_NOT_EXISTS, applyType);
		String objectType = FlowPhase.get(at, "ItemAttribute");
		BizObjectManager fom = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_OBJECT");
		Map<String, BizObject> result = new LinkedHashMap<String, BizObject>();
		// Blank entries, as in "F1,,F2 ", are skipped. The LinkedHashMap keeps the result in list
		// order.
		for (String flowNo : flows.split(",")) {
			flowNo = flowNo.trim();
			if (flowNo.isEmpty()) continue;
			BizObject fo = fom.createQuery("select * from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo")
					.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).setParameter("FlowNo", flowNo)
					.getSingleResult(false);
			// An existing row is returned unchanged and no task is created, so calling this twice
			// for one object starts each flow only once.
			if (fo == null) {
				FlowCatalog fc = new FlowCatalog(flowNo, tx);
				// A blank InitPhase falls back to phase 0010, which must exist in FLOW_MODEL or
				// FlowPhase throws S0003.
				FlowPhase fp = new FlowPhase(flowNo, StringX.isSpace(fc.InitPhase) ? "0010" : fc.InitPhase.trim(), tx);
				String[] info = FlowTask.userInfo(tx, userId);
				fo = fom.newObject();
				fo.setAttributeValue("SerialNo", FlowTask.newSerialNo()).setAttributeValue("ObjectType", objectType)
						.setAttributeValue("ObjectNo", objectNo).setAttributeValue("FlowNo", flowNo).setAttributeValue("FlowName", fc.FlowName)
						.setAttributeValue("PhaseNo", fp.PhaseNo).setAttributeValue("PhaseName", fp.PhaseName)
						.setAttributeValue("PhaseType", fp.PhaseType).setAttributeValue("ApplyType", applyType)
						.setAttributeValue("UserID", userId).setAttributeValue("UserName", info[0])
						.setAttributeValue("OrgID", info[1]).setAttributeValue("OrgName", info[2])
						.setAttributeValue("InputDate", DateXHelp.getDateTimeString());
				// Saved before createTask, because createTask reads this row's SerialNo as the
				// ProcessInstNo of the new task.
				fom.saveObject(fo);
				// The first task gets no RelativeSerialNo, so cancel and backStep refuse it. It is
				// open (TaskState 0) because endTime is null.
				FlowTask.createTask(tx, new TaskDataObject().setObjectType(objectType).setObjectNo(objectNo).setApplyType(applyType)
						.setFlowNo(flowNo).setUserID(userId), fp, fc.FlowName, null);
			}
			result.put(flowNo, fo);
		}
		return result;
	}
}
