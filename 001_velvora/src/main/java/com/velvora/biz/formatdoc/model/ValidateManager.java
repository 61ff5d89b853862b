/*
 * Counts the column-validator rows stored for the key docid@dirid and returns the count as a
 * string, or "0" when the query fails.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

/**
 * 页面验证管理类
 *
 *
 */
public class ValidateManager {
	/**获取页面验证的数目*/
	public static String getValidateCount(String docid, String dirid){
		String iCount = "0";
		
		try{
			// Every row for the key is counted, without an ISINUSE or Expression filter.
			int i = JBOFactory.createBizObjectQuery("jbo.ui.system.DATAOBJECT_COL_VALIDATE", "select ColName from O where dono=:dono").setParameter("dono", docid+"@"+dirid).getTotalCount();
			iCount = String.valueOf(i);
		}catch(JBOException ex){
			ARE.getLog(ValidateManager.class).error("ValidateManager getValidateCount error!",ex);
		}
		
		return iCount;
	}
}
