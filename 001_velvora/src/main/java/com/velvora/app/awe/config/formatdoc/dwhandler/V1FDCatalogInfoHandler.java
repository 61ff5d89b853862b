/*
 * Checks a catalog record before it is saved. DocId must not be null, and on insert, or when DocId
 * differs from the loaded value, no stored row may already use it. Any failure sets errors and
 * returns false.
 */
package com.velvora.app.awe.config.formatdoc.dwhandler;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.awe.dw.handler.impl.CommonHandler;

public class V1FDCatalogInfoHandler extends CommonHandler
{

	protected boolean validityCheck(BizObject bo, boolean isInsert) 
	{
		String sDocId;
		try
		{
			sDocId = bo.getAttribute("DocId").getString(); 
			if(sDocId == null ) {
				this.errors="文档类型编号不能为空";
				return false;
			}
			String sOriginalDocId = (String) ((StateBizObject) bo).getOriginalValue("DocId");
			// On an update that keeps its DocId the query is skipped, because the stored row would
			// otherwise count as its own duplicate.
			if(isInsert || !sDocId.equals(sOriginalDocId))
			{
				if(manager.createQuery("DocId = :DocId")
						.setParameter("DocId", sDocId)
						.getTotalCount() > 0)
				{
					this.errors="文档类型编号重复";
					return false;
				}
			}
			
			return true;
		} catch (JBOException e)
		{
			this.errors = e.getMessage();
			ARE.getLog(this.getClass()).debug(e);
			return false;
		}
	}

}
