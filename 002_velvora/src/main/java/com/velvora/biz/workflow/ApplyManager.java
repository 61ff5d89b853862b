/*
 * Loads an apply type's setup from the code library and flow catalog and exposes it through
 * getters for a page that lists items in one phase. Every constructor hands off to init. Init
 * reads the apply type row, then the flow's initial phase, then the phase item in the apply tree,
 * then the button set. It stops early when no phase or no user is given. Fields therefore fill in
 * stages: after an early return the where clauses, template and button arrays stay null, and the
 * getters only return what init left.
 */
package com.velvora.biz.workflow;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.StringX;
import com.velvora.awe.ui.model.ButtonItem;
import com.velvora.context.ASUser;

import java.util.ArrayList;
import java.util.List;

public class ApplyManager {
	private String applyTree;
	private String objectType;
	private String flowNo;
	private String buttonSet;
	private String whereClause1;
	private String whereClause2;
	private String buttonStr;
	private String dono;
	private String initPhase;
	/**
	 * One row per shown button with ten slots; init fills slots 0 to 5 and leaves the rest null.
	 */
	private String[][] buttonArr;
	private ButtonItem[] buttonItems;
	
	public String getObjectType(){
		return objectType;
	}
	
	public String getFlowNo(){
		return flowNo;
	}
	
	public String getInitPhase(){
		return initPhase;
	}
	
	public String getDono() {
		return dono;
	}

	/**
	 * Spaces pad the result so it can follow other query text; clauses "a=1" and null give " a=1
	 * ", and two null clauses give two spaces.
	 */
	public String getWhereClause(){
		return new StringBuilder(" ")
		.append(whereClause1==null?"":whereClause1).append(" ")
		.append(whereClause2==null?"":whereClause2).toString();
	}
	
	public String[][] getButtonArr() {
		return buttonArr;
	}
	
	public ButtonItem[]getButtonItems(){
		return buttonItems;
	}
	
	public ApplyManager(String applyType) throws Exception {
		init(applyType, null, null);
	}
	
	public ApplyManager(String applyType, String phaseType) throws Exception {
		init(applyType, phaseType, null);
	}
	
	public ApplyManager(String applyType, String phaseType, ASUser asUser) throws Exception {
		// The user ID is read from asUser before init runs, so a null asUser fails with a
		// NullPointerException.
		init(applyType, phaseType, asUser.getUserID());
	}
	
	public ApplyManager(String applyType, String phaseType, String curUser) throws Exception {
		init(applyType, phaseType, curUser);
	}
	
	private void init(String applyType, String phaseType, String curUser) throws Exception {		
		BizObjectManager clManager = JBOFactory.getBizObjectManager("jbo.sys.CODE_LIBRARY");
		BizObjectManager fcManager = JBOFactory.getBizObjectManager("jbo.sys.FLOW_CATALOG");
		
		BizObject applyTypeBo = clManager.createQuery("select ItemDescribe,ItemAttribute,Attribute2,Attribute5 from O where CodeNo = 'ApplyType' and ItemNo =:ItemNo")
									.setParameter("ItemNo", applyType)
									.getSingleResult(false);		
		if (applyTypeBo != null){
			applyTree = applyTypeBo.getAttribute("ItemDescribe").getString();
			objectType = applyTypeBo.getAttribute("ItemAttribute").getString();
			flowNo = applyTypeBo.getAttribute("Attribute2").getString();
			buttonSet = applyTypeBo.getAttribute("Attribute5").getString();			
		}else
			throw new Exception("没有找到相应的申请类型定义CODE_LIBRARY codeNo:ApplyType,申请类型(itemNo):" + applyType + "没有配置！");
		
		if (StringX.isEmpty(applyTree))
			throw new Exception("申请类型:" + applyType + "上没有配置关联的申请树图!");
		if (StringX.isEmpty(flowNo))
			throw new Exception("申请类型:" + applyType + "上没有配置关联的流程!");
		if (StringX.isEmpty(buttonSet))
			throw new Exception("申请类型:" + applyType + "上没有配置关联的按钮组!");
		
		BizObject fc = fcManager.createQuery("select InitPhase from O where flowNo=:flowNo")
							.setParameter("flowNo",flowNo)
							.getSingleResult(false);
		if(fc != null){
			initPhase = fc.getAttribute("InitPhase").getString();
			if(StringX.isEmpty(initPhase))
				initPhase  = "0010";
				
			// Without a phaseType init ends here, so the object holds only type, flow and initial
			// phase, and clauses, template and buttons stay null.
			if(StringX.isEmpty(phaseType))
				return;
		}else{
			throw new Exception("没有找到流程定义:" + flowNo);
		}
		
		// The apply tree text from the type row is itself a code library CodeNo, and the phase is
		// an item inside it.
		BizObject applyItemBo = clManager.createQuery("select ItemDescribe,Attribute1,Attribute2,Attribute4 "
						  		 + " from O where CodeNo =:applyTree and ItemNo =:phaseType ")
								 .setParameter("applyTree", applyTree)
								 .setParameter("phaseType", phaseType)
								 .getSingleResult(false);		
		if(applyItemBo != null){
			buttonStr = applyItemBo.getAttribute("ItemDescribe").getString();
			// An empty button list shows no button, as in the approve variant.
			if (buttonStr == null) buttonStr = "";
			whereClause1 = applyItemBo.getAttribute("Attribute1").getString();
			whereClause2 = applyItemBo.getAttribute("Attribute2").getString();
			dono = applyItemBo.getAttribute("Attribute4").getString();
			// only the part before '@' names the display template
			if(dono != null)
				dono = dono.split("@")[0];
		}else
			throw new Exception("没有找到相应的申请阶段定义! 申请树图(codeNo):" + applyTree + "的树图节点项(itemNo):" + phaseType);
		
		// Checked after the split, so a value such as "@x" reduces to an empty name and fails
		// here.
		if (StringX.isEmpty(dono))
			throw new Exception("申请树图(codeNo):" + applyTree + "的树图节点项(itemNo):" + phaseType + "上没有配置对应的显示模板！");
			
		// Without a user the clauses keep their raw placeholders and no buttons are built, so both
		// button getters return null.
		if(curUser == null)
			return;
		
		// Placeholders are filled only when a user is given; a null clause stays null.
		if(whereClause1 != null) whereClause1 = whereClause1.replace("#UserID", curUser).replace("#ApplyType", applyType).replace("#ObjectType", objectType).replace("#PhaseType", phaseType); 		
		if(whereClause2 != null) whereClause2 = whereClause2.replace("#UserID", curUser).replace("#ApplyType", applyType).replace("#ObjectType", objectType).replace("#PhaseType", phaseType);
		
		// Only in-use buttons of the configured set are read, in SortNo order, and that order
		// carries into both arrays.
		String btnQL = "select ItemNo,Attribute1,Attribute2,ItemName,ItemDescribe,RelativeCode "
					+ " from O where CodeNo =:buttonSet and IsInUse = '1' Order by SortNo ";
		List<BizObject> list = clManager.createQuery(btnQL)
								.setParameter("buttonSet", buttonSet)
								.getResultList(false);
		String itemNo;
		List<BizObject> shownButtons = new ArrayList<BizObject>();
		for(BizObject btnBo:list){
			itemNo = btnBo.getAttribute("ItemNo").getString();
			// An ItemNo is kept when it appears anywhere in the phase's button text, e.g. "B2"
			// with text "B1,B2".
			if(buttonStr.indexOf(itemNo)>= 0)
				shownButtons.add(btnBo);
		}
		// Both arrays are sized after filtering, so they line up index for index with
		// shownButtons.
		buttonArr = new String[shownButtons.size()][10];	
		buttonItems = new ButtonItem[shownButtons.size()];	
		for(int i = 0;i < shownButtons.size();i++){
			BizObject bo = shownButtons.get(i);
			buttonItems[i] = new ButtonItem(bo.getString("ItemName"),bo.getString("ItemDescribe"),bo.getString("RelativeCode"));
			buttonArr[i][0] = "true";
			buttonArr[i][1] = bo.getString("Attribute1");
			buttonArr[i][2] = bo.getString("Attribute2");
			// The type defaults to "Button", and the caption in slot 4 falls back to the name in
			// slot 3.
			if(StringX.isEmpty(buttonArr[i][2])) buttonArr[i][2] = "Button";
			buttonArr[i][3] = bo.getString("ItemName");
			buttonArr[i][4] = bo.getString("ItemDescribe");
			if(StringX.isEmpty(buttonArr[i][4])) buttonArr[i][4] =buttonArr[i][3];
			buttonArr[i][5] = bo.getString("RelativeCode");
		}
	}
}
