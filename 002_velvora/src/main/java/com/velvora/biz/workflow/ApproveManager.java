/*
 * Builds the view setup for an approval list. The approve type row in the code library gives the
 * approve tree, object type and button set. The tree item for the finish flag gives the where
 * clauses and display template, and the flow model phase gives which buttons show. Both
 * constructors go through init, and the flow number comes in as an argument rather than from the
 * type row. Without a user, init stops before filling placeholders or building buttons, so the
 * button getters return null.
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

public class ApproveManager {
	private String approveTree;
	private String objectType;
	private String buttonSet;
	private String whereClause1;
	private String whereClause2;
	private String buttonStr;
	private String dono;
	private String[][] buttonArr;
	private ButtonItem[] buttonItems;
	
	public String getObjectType(){
		return objectType;
	}
	
	public String getDono() {
		return dono;
	}

	/**
	 * As in the apply variant, null clauses become empty text.
	 */
	public String getWhereClause(){
		return new StringBuilder(" ").append(whereClause1==null?"":whereClause1).append(" ").append(whereClause2==null?"":whereClause2).toString();
	}
	public String[][] getButtonArr() {
		return buttonArr;
	}
	public ButtonItem[]getButtonItems(){
		return buttonItems;
	}
	
	/**
	 * A null asUser fails on getUserID before any lookup.
	 */
	public ApproveManager(String approveType, String flowNo, String phaseNo, String finishFlag, ASUser asUser) throws Exception {
		init(approveType, flowNo, phaseNo, finishFlag, asUser.getUserID());
	}

	public ApproveManager(String approveType, String flowNo, String phaseNo, String finishFlag, String curUser) throws Exception {
		init(approveType, flowNo, phaseNo, finishFlag, curUser);
	}
	
	private void init(String approveType, String flowNo, String phaseNo, String finishFlag, String curUser) throws Exception { 
		BizObjectManager clManager = JBOFactory.getBizObjectManager("jbo.sys.CODE_LIBRARY");
		BizObjectManager fmManager = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL");
		
		BizObject approveTypeBo = clManager.createQuery("select ItemDescribe,ItemAttribute,Attribute5 from O where CodeNo = 'ApproveType' and ItemNo = :ItemNo")
								.setParameter("ItemNo", approveType).getSingleResult(false);		
		if (approveTypeBo != null){
			approveTree = approveTypeBo.getAttribute("ItemDescribe").getString();
			objectType = approveTypeBo.getAttribute("ItemAttribute").getString();
			buttonSet = approveTypeBo.getAttribute("Attribute5").getString();		
		}else
			throw new Exception("没有找到相应的审批类型定义CODE_LIBRARY codeNo:ApproveType,审批类型(itemNo):" + approveType + "没有配置！");
		
		if (StringX.isEmpty(approveTree))
			throw new Exception("审批类型:" + approveType + "上没有配置关联的审批树图!");
		// Here flowNo is the caller's argument, so the check rejects an empty value passed in, not
		// a missing setting.
		if (StringX.isEmpty(flowNo))
			throw new Exception("审批类型:" + approveType + "上没有配置关联的流程!");
		if (StringX.isEmpty(buttonSet))
			throw new Exception("审批类型:" + approveType + "上没有配置关联的按钮组!");
		
		// The finish flag serves as the item number inside the approve tree, so each tree needs
		// one item per flag value.
		BizObject approveItemBo = clManager.createQuery("select ItemAttribute,Attribute1,Attribute2,Attribute4"
							 			+" from O where CodeNo = :CodeNo and ItemNo = :ItemNo ")
							 		.setParameter("CodeNo", approveTree)
							 		.setParameter("ItemNo", finishFlag)
							 		.getSingleResult(false);		
		if(approveItemBo != null){
			whereClause1 = approveItemBo.getAttribute("Attribute1").getString();
			whereClause2 = approveItemBo.getAttribute("Attribute2").getString();
			dono = approveItemBo.getAttribute("Attribute4").getString();
		}else
			throw new Exception("没有找到相应的审批树图定义! 审批树图(codeNo):" + approveTree + "的树图节点项(itemNo):" + finishFlag);
		
		if (StringX.isEmpty(dono))
			throw new Exception("审批树图(codeNo):" + approveTree + "的树图节点项(itemNo):" + finishFlag + "上没有配置对应的显示模板！");
		
		// The phase is found by flow and phase number alone; an absent row leaves buttonStr unset.
		BizObject phase = fmManager.createQuery("select Attribute1,Attribute2 from O"
														+" where FlowNo=:FlowNo and PhaseNo=:PhaseNo ")
												.setParameter("FlowNo", flowNo)
												.setParameter("PhaseNo", phaseNo)
												.getSingleResult(false);
		// the phase lists its buttons per finish state: Attribute1 for unfinished, Attribute2 for finished
		if(phase != null){
			// Any flag other than "N" or "Y" picks neither list.
			if(finishFlag.equals("N"))
				buttonStr = phase.getAttribute("Attribute1").getString();
			else if(finishFlag.equals("Y"))
				buttonStr = phase.getAttribute("Attribute2").getString();
		}
	// Normalising here covers a missing phase or another flag, so the later substring test never
	// sees null and the result is no buttons.
	if (buttonStr == null) buttonStr = "";
			
	if(curUser == null)
			return;
		// Placeholders are filled only when a user is given; a null phaseNo, flowNo or objectType
		// throws here, a null clause stays null.
		if(whereClause1 != null) whereClause1 = whereClause1.replace("#UserID", curUser).replace("#PhaseNo", phaseNo).replace("#FlowNo", flowNo).replace("#ObjectType", objectType); 		
		if(whereClause2 != null) whereClause2 = whereClause2.replace("#UserID", curUser).replace("#PhaseNo", phaseNo).replace("#FlowNo", flowNo).replace("#ObjectType", objectType);
		
		// Only buttons marked in use are read, in SortNo order.
		List<BizObject> list = clManager.createQuery("select ItemNo,Attribute1,Attribute2,ItemName,ItemDescribe,RelativeCode"
									+" from O where CodeNo=:CodeNo and IsInUse='1' Order by SortNo")
							 .setParameter("CodeNo", buttonSet).getResultList(false);
		String itemNo;
		List<BizObject> shownButtons = new ArrayList<BizObject>();
		for(BizObject btnBo:list){
			itemNo = btnBo.getAttribute("ItemNo").getString();
			// A button is kept when its ItemNo occurs anywhere in the phase's button text.
			if(buttonStr.indexOf(itemNo)>= 0)
				shownButtons.add(btnBo);
		}
		// Ten slots per row, of which 0 to 5 are filled: visibility flag, Attribute1, type, name,
		// caption and relative code.
		buttonArr = new String[shownButtons.size()][10];	
		buttonItems = new ButtonItem[shownButtons.size()];	
		for(int i = 0;i < shownButtons.size();i++){
			BizObject bo = shownButtons.get(i);
			buttonItems[i] = new ButtonItem(bo.getString("ItemName"),bo.getString("ItemDescribe"),bo.getString("RelativeCode"));
			buttonArr[i][0] = "true";
			buttonArr[i][1] = bo.getString("Attribute1");
			buttonArr[i][2] = bo.getString("Attribute2");
			// An empty type becomes "Button", and an empty caption takes the item name.
			if(StringX.isEmpty(buttonArr[i][2])) buttonArr[i][2] ="Button";
			buttonArr[i][3] = bo.getString("ItemName");
			buttonArr[i][4] = bo.getString("ItemDescribe");
			if(StringX.isEmpty(buttonArr[i][4])) buttonArr[i][4] =buttonArr[i][3];
			buttonArr[i][5] = bo.getString("RelativeCode");
		}
	}
}
