/*
 * Loads one flow catalog row into public fields and compares catalogs by flow number; a missing
 * row throws FlowException with the S0001 code.
 */
package com.velvora.biz.workflow;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;

public class FlowCatalog {
	public String FlowNo;
	public String FlowName;
	public String FlowType;
	public String FlowDescribe;
	public String InitPhase;
	public String BaseFlowNo;
	
	public FlowCatalog(String sFlowNo, JBOTransaction tx) throws Exception {
		initFlowCatalog(sFlowNo, tx);
	}
	
	private void initFlowCatalog(String sFlowNo, JBOTransaction trans) throws Exception{
		FlowNo = sFlowNo; 
		
		BizObject fcBo = JBOFactory.createBizObjectQuery("jbo.sys.FLOW_CATALOG", "select FlowName,FlowDescribe,FlowType,InitPhase,BaseFlowNo from O where FlowNo=:FlowNo")
						  			.setParameter("FlowNo",sFlowNo)
						  			.getSingleResult(false);
		if(fcBo != null){
			FlowName = fcBo.getAttribute("FlowName").getString();
			FlowDescribe = fcBo.getAttribute("FlowDescribe").getString();
			FlowType = fcBo.getAttribute("FlowType").getString();
			InitPhase = fcBo.getAttribute("InitPhase").getString();
			BaseFlowNo = fcBo.getAttribute("BaseFlowNo").getString();
		}else{
			throw new FlowException(FlowException.S0001_FLOW_MODEL_NOT_EXISTS,sFlowNo);
		}
	}
	
	/**
	 * Two catalogs are equal when their flow numbers match ignoring case, e.g. "F01" and "f01";
	 * other fields are not compared, and a null argument gives false.
	 */
	public boolean equalsCatalog(FlowCatalog fcOther){
		if(fcOther == null)
			return false;
		if(FlowNo.equalsIgnoreCase(fcOther.FlowNo))
			return true;
		return false;
	}
}
