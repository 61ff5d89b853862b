package com.velvora.biz.reserve.business;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordBuffer;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.log.Log;

/**
 * <p>Title:ReserveTotal</p>
 * <p>Description:贷款拨备总表信息管理类 </p>
 */
public class ReserveTotal {
	
	//数据库名称
	private String dataBaseName = "ALS";	
	//log对象
	protected Log logger=null;	
	/**
	 * 构造函数，传入数据库名称初始化本对象
	 */
	public ReserveTotal(String dataBaseName){
		this.dataBaseName=dataBaseName;
		this.logger = ARE.getLog();
	}

	/**
	 * 获取拨备总表信息 
	 * @param accountMonth 会计月份
	 * @param dueBillNo 借据编号
	 * @throws RecordSetException 
	 */
	private Record getReserveTotal(String accountMonth,String dueBillNo) throws RecordSetException
	{
		Record record=null;
		// Only a month that passes DateTools.checkDateFormat is queried; any other value returns
		// null without touching the database, so callers must handle a null record.
		if(DateTools.checkDateFormat(accountMonth)){
			// 借据编号中的单引号需转义，避免拼接出的SQL被篡改
			String safeDueBillNo = dueBillNo == null ? null : dueBillNo.replace("'", "''");
			// If several rows match the month and bill number, only the last one read is returned.
			// A null bill number is concatenated as the text null.
			record=RecordBuffer.getRecordBuffer("datasource:db:" + dataBaseName + ":SELECT * FROM RESERVE_TOTAL where ACCOUNTMONTH = '"+accountMonth+"' and DUEBILLNO = '"+safeDueBillNo+"':etc/are.xml:," ).getLastRecord();
		};
		return record;
	}	
	
	/**
	 * 获取上一期的拨备总表信息
	 * @param accountMonth 会计月份
	 * @param dueBillNo 借据编号
	 * @param cyc 从当前会计月份往前推的期数
	 */
	public Record getLastReserveTotal(String accountMonth,String dueBillNo,int cyc) throws Exception{
		// The month is shifted back cyc periods before lookup, and that shifted value must still
		// pass the date format check.
		String lastaccountmonth=DateTools.getLastAccountMonth(accountMonth, cyc);
		return getReserveTotal(lastaccountmonth,dueBillNo);
	}		

	/**
	 * 获取当期的拨备总表信息
	 * @param accountMonth 会计月份
	 * @param dueBillNo 借据编号
	 * @throws RecordSetException
	 */
	public Record getCurrentReserveTotal(String accountMonth,String dueBillNo) throws RecordSetException{
		// The result is null when the month format is rejected.
		return getReserveTotal(accountMonth,dueBillNo);
	}
}
