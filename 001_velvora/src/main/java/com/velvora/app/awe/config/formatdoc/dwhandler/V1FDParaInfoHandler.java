/*
 * Checks a report parameter record before it is saved. DocId must be non-null, and the OrgId/DocId
 * pair is then queried against stored rows. A JBOException is logged at debug level and its
 * message becomes the error text, so the save is refused rather than failing with an exception.
 */
package com.velvora.app.awe.config.formatdoc.dwhandler;

import java.util.Objects;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.awe.dw.handler.impl.CommonHandler;

public class V1FDParaInfoHandler extends CommonHandler
{

	/**
	 * The pair OrgId and DocId must be unique; on update a change of either triggers the check.
	 */
	@Override
	protected boolean validityCheck(BizObject bo, boolean isInsert) 
	{
		String sOrgId;
		String sDocId;
		try
		{
			sOrgId = bo.getAttribute("OrgId").getString();
			sDocId = bo.getAttribute("DocId").getString();
			if(sDocId == null ) {
				this.errors="报告编号不能为空";
				return false;
			}
			// The cast requires bo to be a StateBizObject; any other type throws
			// ClassCastException, which is not caught here.
			String sOriginalOrgId = (String) ((StateBizObject) bo).getOriginalValue("OrgId");
			String sOriginalDocId = (String) ((StateBizObject) bo).getOriginalValue("DocId");
			// Objects.equals tolerates a null OrgId, while DocId was null-checked above. For
			// example, an OrgId change from null to "A" runs the query.
			if(isInsert || !Objects.equals(sOrgId, sOriginalOrgId) || !sDocId.equals(sOriginalDocId))
			{
				BizObjectQuery bq = manager.createQuery("OrgId=:OrgId and DocId = :DocId")
						.setParameter("OrgId", sOrgId)
						.setParameter("DocId",sDocId);
				if(bq.getTotalCount() > 0)
				{
					this.errors="报告模型参数中配置的机构号重复";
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
