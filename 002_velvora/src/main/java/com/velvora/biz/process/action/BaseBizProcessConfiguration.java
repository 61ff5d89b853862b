/*
 * Reads one configuration row per process definition ID from the code library JBO class and
 * returns one of its columns from each getter. Every public getter first calls
 * initBizProcessConfigurationObject, which re-runs the query and overwrites the shared fields,
 * then reads the row it left in bo. When no row matches, the four class getters return fixed flow
 * JBO class names and the two type getters return "". Each getter catches a JBOException, logs it
 * at debug level and returns "".
 */
package com.velvora.biz.process.action;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.log.Log;

public class BaseBizProcessConfiguration implements BizProcessConfiguration{
	/**
	 * JBO class that holds the configuration rows; its columns below each back one getter.
	 */
	private static final String PROCESSCONFIGURATION_SOURCE_CLASS = "jbo.sys.CODE_LIBRARY";
	/**
	 * Rows are picked by this CodeNo, with ItemNo holding the process definition ID.
	 */
	private static final String PROCESSCONFIGURATION_SOURCE_CODENO = "ProcessConfiguration";
	/**
	 * Column mapping: ITEMDESCRIBE gives the object class, ITEMATTRIBUTE the task class,
	 * ATTRIBUTE1 the multitask class, RELATIVECODE the opinion class, ITEMNAME the apply types and
	 * BANKNO the approve types.
	 */
	private static final String PROCESSCONFIGURATION_OBJECT_ATTRIBUTE = "ITEMDESCRIBE";
	private static final String PROCESSCONFIGURATION_TASK_ATTRIBUTE = "ITEMATTRIBUTE";
	private static final String PROCESSCONFIGURATION_MULTITASK_ATTRIBUTE = "ATTRIBUTE1";
	private static final String PROCESSCONFIGURATION_OPINION_ATTRIBUTE = "RELATIVECODE";
	private static final String PROCESSCONFIGURATION_APPLYTYPE_ATTRIBUTE = "ITEMNAME";
	private static final String PROCESSCONFIGURATION_APPROVETYPE_ATTRIBUTE = "BANKNO";
	/**
	 * Fallbacks used by the four class getters only when no configuration row exists for the ID.
	 */
	private static final String PROCESSOBJECT_DEFAULT_CLASS = "jbo.sys.FLOW_OBJECT";
	private static final String PROCESSTASK_DEFAULT_CLASS = "jbo.sys.FLOW_TASK";
	private static final String PROCESSMULTITASK_DEFAULT_CLASS = "jbo.sys.FLOW_MULTITASK";
	private static final String PROCESSOPINION_DEFAULT_CLASS = "jbo.sys.FLOW_OPINION";
	private JBOFactory factory = JBOFactory.getFactory();
	private BizObjectManager bom;
	private BizObjectQuery query;
	/**
	 * Row from the most recent lookup, replaced on every getter call; null when nothing matched.
	 */
	private BizObject bo;
	private String queryFilter;
    private Log logger = ARE.getLog(this.getClass());
	@Override
	public String getBizProcessObjectClaz(String processDefID) {
		// Left as "" if the lookup throws, so a failure gives an empty string rather than the
		// default class.
		String bizProcessObjectClaz = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			// A null row means the ID is not configured, e.g. an unknown "P01" yields
			// "jbo.sys.FLOW_OBJECT".
			if(bo == null){
				bizProcessObjectClaz = PROCESSOBJECT_DEFAULT_CLASS;
			}else{
				bizProcessObjectClaz = bo.getAttribute(PROCESSCONFIGURATION_OBJECT_ATTRIBUTE).getString();
			}
		}catch (JBOException e) {
			logger.debug("取得业务流程对象JBO出错",e);
		}
		return bizProcessObjectClaz;
	}
	@Override
	public String getBizProcessTaskClaz(String processDefID) {
		String bizProcessTaskClaz = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			if(bo == null){
				bizProcessTaskClaz = PROCESSTASK_DEFAULT_CLASS;
			}else{
				bizProcessTaskClaz = bo.getAttribute(PROCESSCONFIGURATION_TASK_ATTRIBUTE).getString();
			}
		}catch (JBOException e) {
			logger.debug("取得业务流程任务JBO出错",e);
		}
		return bizProcessTaskClaz;
	}
	@Override
	public String getBizProcessMultiTaskClaz(String processDefID) {
		String bizProcessMultiTaskClaz = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			if(bo == null){
				bizProcessMultiTaskClaz = PROCESSMULTITASK_DEFAULT_CLASS;
			}else{
				bizProcessMultiTaskClaz = bo.getAttribute(PROCESSCONFIGURATION_MULTITASK_ATTRIBUTE).getString();
			}
		}catch (JBOException e) {
			logger.debug("取得业务流程复合任务JBO出错",e);
		}
		return bizProcessMultiTaskClaz;
	}
	@Override
	public String getBizProcessOpinionClaz(String processDefID) {
		String bizProcessOpinionClaz = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			if(bo == null){
				bizProcessOpinionClaz = PROCESSOPINION_DEFAULT_CLASS;
			}else{
				bizProcessOpinionClaz = bo.getAttribute(PROCESSCONFIGURATION_OPINION_ATTRIBUTE).getString();
			}
		}catch (JBOException e) {
			logger.debug("取得业务流程意见JBO出错",e);
		}
		return bizProcessOpinionClaz;
	}
	@Override
	public String getBizProcessApplyTypes(String processDefID) {
		String bizProcessApplyTypes = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			// Unlike the class getters, this has no default for a missing row: it stays "".
			if(bo != null) bizProcessApplyTypes = bo.getAttribute(PROCESSCONFIGURATION_APPLYTYPE_ATTRIBUTE).getString();
		}catch(JBOException e){
			logger.debug("取得业务流程意见JBO出错",e);
		}
		return bizProcessApplyTypes;
	}
	@Override
	public String getBizProcessApproveTypes(String processDefID) {
		String bizProcessApproveTypes = "";
		try{
			initBizProcessConfigurationObject(processDefID);
			// As with apply types, a missing row or a failed query both give "".
			if(bo != null) bizProcessApproveTypes = bo.getAttribute(PROCESSCONFIGURATION_APPROVETYPE_ATTRIBUTE).getString();
		}catch(JBOException e){
			logger.debug("取得业务流程意见JBO出错",e);
		}
		return bizProcessApproveTypes;
	}
	/**
	 * Called by every getter, so each call queries afresh and nothing is cached between calls.
	 */
	private void initBizProcessConfigurationObject(String processDefID) throws JBOException{
		bom = factory.getManager(PROCESSCONFIGURATION_SOURCE_CLASS);
		queryFilter = "CodeNo=:codeNo and ItemNo=:processDefID";
		// The code number and ID are bound as named parameters rather than concatenated into the
		// filter text.
		query = bom.createQuery(queryFilter).setParameter("codeNo", PROCESSCONFIGURATION_SOURCE_CODENO).setParameter("processDefID", processDefID);
		bo = query.getSingleResult();
	}
}
