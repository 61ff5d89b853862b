/*
 * Counts the still-open tasks (EndTime null or empty) that share a RelativeSerialNo with the task
 * named by the SerialNo attribute, and returns that count as a decimal string.
 */
package com.velvora.app.flow.bizlets;

import com.velvora.awe.util.ASResultSet;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.bizlet.Bizlet;

/**
 * @ClassName CheckSubmitAction
 * @Description 统计与指定任务同一关联流水下未完结的流程任务数。
 */
public class CheckSubmitAction extends Bizlet
{
	public Object run(Transaction Sqlca) throws Exception
	{
		//获取任务流水号
		String sSerialNo = (String)this.getAttribute("SerialNo");

		// A null attribute becomes an empty string before it is bound as the query parameter.
		if(sSerialNo == null) sSerialNo = "";

		String UnfinishCount = "";		
		//统计未完结（无结束时间）的任务数
		String sSql = "select count(SerialNo) from Flow_Task where RelativeSerialNo "+
					"in( select RelativeSerialNo from Flow_Task where SerialNo=:sSerialNo ) "+

					"and (EndTime is null or length(EndTime)<=0)";
		
		ASResultSet rs = Sqlca.getASResultSet(new SqlObject(sSql).setParameter("sSerialNo", sSerialNo));
		
		if(rs.next())
		{
			UnfinishCount = rs.getInt(1)+"";
		}
		
		if(UnfinishCount==null || UnfinishCount.trim().equals("")) UnfinishCount="0";
	
		rs.getStatement().close();
		
		// The caller gets a count string such as "3", never null.
		return UnfinishCount;
	}

}
