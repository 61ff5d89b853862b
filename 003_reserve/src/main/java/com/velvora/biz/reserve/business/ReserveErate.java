/*
 * Looks up exchange rates for an account month from the RESERVE_ERATE table of the desDataBase
 * database. getExchangeRate and getRateRecords both go through getRecords. getRecords either
 * queries every time or, with caching on, keeps the row list per database and month in a static
 * map shared by all instances.
 */
package com.velvora.biz.reserve.business;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordBuffer;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.log.Log;
import com.velvora.are.util.StringFunction;

import java.util.HashMap;
import java.util.Vector;

/**
 * 减值计提的汇率管理类
 * 
 */
public class ReserveErate {
	
	private String desDataBase = "";
	
	private Log logger = null;
	
	private boolean bCache = false;
	
	private static HashMap cache = new HashMap();
	
	/**
	 * Caching stays off with this constructor.
	 */
	public ReserveErate(){
		desDataBase = ARE.getProperty("desDataBase");
		logger = ARE.getLog();
		
	}
	
	/**
	 * 构造函数，bCache 表文件是否需要被缓存
	 * @param bCache 数据缓存标志
	 */
	public ReserveErate(boolean bCache)
	{
		desDataBase = ARE.getProperty("desDataBase");
		this.bCache = bCache;
		logger = ARE.getLog();
	}
	
	private Vector selectRecords(String accountMonth)throws RecordSetException{
		Vector records = null;
		if(DateTools.checkDateFormat(accountMonth)){
		 	// Expects a yyyy/MM month. Appending /01 gives the month's first day, which is moved
		 	// on one month, so the query keeps rates effective before the following month begins.
		 	String nextMonthStart = StringFunction
			.getRelativeMonth(new StringBuffer().append(accountMonth).append(
					"/01").toString(), 1);
		
			String sql = new StringBuffer().append("datasource:db:").append(desDataBase)
			.append(":SELECT * FROM RESERVE_ERATE")
			.append(" where ACCOUNTMONTH = '")
			.append(accountMonth)
			.append("' and EFFICIENTDATE < '").append(nextMonthStart)
			.append("' order by currency:etc/are.xml:,").toString();
			
			RecordBuffer recordBuffer = RecordBuffer.getRecordBuffer(sql);
	    	// A null buffer is logged and yields null.
	    	if(recordBuffer!=null){
	    		records = recordBuffer.getRecords();
	    	}
	    	else{
	    		logger.info("获取汇率信息失败");
	    	}
		}
		return records;
	}

	/**
	 * 根据会计月份返回汇率记录，开启缓存时同一表同一会计月份只查询一次，结果缓存在内存中
	 * 
	 * @param accountMonth
	 *            会计月份
	 * @return Vector
	 * @throws RecordSetException
	 */
	private Vector getRecords(String accountMonth)
			throws RecordSetException {
		Vector records = null;
		String cacheKey = new StringBuffer().append(desDataBase).append("-").append(
		accountMonth).toString();
		if (bCache) {
			if (cache.containsKey(cacheKey)) {
				records = (Vector) cache.get(cacheKey);
			} else {
				records = selectRecords(accountMonth);
				// A null result for an invalid month is cached too, and getExchangeRate then
				// returns 0 for it.
				cache.put(cacheKey, records);
			}
		} else {
			records = selectRecords(accountMonth);
		}
		return records;
	}

	/**
	 * 返回指定会计月份和币种的汇率
	 * 
	 * @param accountMonth
	 * @param currency
	 * @throws RecordSetException
	 */
	public double getExchangeRate(String accountMonth,
			String currency) throws RecordSetException {
		Vector rateRecords = null;
		String rateCurrency = null;

		rateRecords = getRecords(accountMonth);
		double exchangeRate = 0;
		// Every row is scanned and the last row matching the currency wins; no match, or no
		// records for an invalid month, returns 0.
		for (int i = 0; rateRecords != null && i < rateRecords.size(); i++) {
			Record rec = (Record) rateRecords.get(i);// 货币转化
			// Rows with a null CURRENCY are skipped, and currencies compare ignoring case. The
			// query orders only by currency, so the order among rows of one currency is left to
			// the database.
			if (!rec.getField("CURRENCY").isNull()) {
				rateCurrency = rec.getField("CURRENCY").getString();
				if (rateCurrency.equalsIgnoreCase(currency)) {
					exchangeRate = rec.getField("EXCHANGEVALUE").getDouble();
				}
			}
		}

		return exchangeRate;
	}

	/**
	 * With caching on, this returns the cached Vector itself, so changes a caller makes to it show
	 * up in later lookups for that month.
	 */
	public Vector getRateRecords(String accountMonth)throws RecordSetException{
		return getRecords(accountMonth);
	}
	
}
