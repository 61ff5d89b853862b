/*
 * Loads the provisioning parameter row for one account month and asset type from a configured
 * database table, optionally memoising it. getReservePara checks the cache when caching is on and
 * otherwise calls getRecord. getRecord validates the month, runs the query through RecordBuffer
 * and keeps the last row returned.
 */
package com.velvora.biz.reserve.business;

import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordBuffer;
import com.velvora.are.dpx.recordset.RecordSetException;

import java.util.HashMap;

/**
 * 获取参数信息类
 */
public class ReserveCustomerPara {
	
	private String dataBaseName = "";
	
	private String tableName = "";
	
	private boolean bCache = false;
	
	/**
	 * The cache is static, so every instance shares it. Entries from different databases or tables
	 * stay apart because both names are part of the key.
	 */
	private static HashMap cache = new HashMap();
	
    /**
     * 构造函数
     */
    public ReserveCustomerPara(String dataBaseName,String tableName)
    {
    	this.dataBaseName = dataBaseName;
    	this.tableName = tableName;
    }
    
    /**
     * 构造函数，dataBaseCache 表文件是否需要被缓存
     * @param dataBaseName 数据库名
     * @param tableName 减值计算的参数表
     * @param dataBaseCache 数据缓存标志
     */
    public ReserveCustomerPara (String dataBaseName,String tableName,boolean dataBaseCache)
    {
    	this(dataBaseName,tableName);
    	bCache = dataBaseCache;
    }
    
    /**
     * 通过帐务月份，资产类型，来唯一确定一条输入信息记录
     * @param accountMonth
     * @param assetsType
     * @return
     */
    public Record getReservePara(String accountMonth,String assetsType) throws RecordSetException
    {
    	String cacheKey = null;
    	Record record = null;
    	if(bCache)
    	{
	    	cacheKey = new StringBuffer().append(dataBaseName).append("-").append(tableName).append("-").append(accountMonth).append("-").append(assetsType).toString();
	    	
	    	// containsKey is used rather than a null check, so a cached null result for an invalid
	    	// month is reused without querying again.
	    	if(cache.containsKey(cacheKey))
	    	{
	    		record = (Record)cache.get(cacheKey);
	    	}
	    	else
	    	{
	    		record = getRecord(accountMonth,assetsType);
	    		
	    		cache.put(cacheKey,record);
	    	}
    	}
    	else
    	{
    		record = getRecord(accountMonth,assetsType);
    	}
    	return record;
    }
    
    /**
     * 
     * @param accountMonth
     * @param assetsType
     * @return
     * @throws RecordSetException
     */
    private Record getRecord(String accountMonth,String assetsType)throws RecordSetException
    {
    	Record record = null;
    	
    	if(DateTools.checkDateFormat(accountMonth))
    	{
    		// The month is inserted as it stands once it has passed the format check, while the
    		// asset type goes through escapeSql. If several rows match, the last one is returned.
    		record = RecordBuffer.getRecordBuffer(new StringBuffer().append("datasource:db:").append(dataBaseName).append(":SELECT * FROM ").append(tableName).append(" where ACCOUNTMONTH = '").append(accountMonth).append("' and ASSETSTYPE = '").append(escapeSql(assetsType)).append("':etc/are.xml:,").toString()).getLastRecord();
    	}
    	return record;
    }
    
    // 转义SQL字符串中的单引号
    private static String escapeSql(String value)
    {
    	// Doubles each single quote, so a'b becomes a''b. Null is passed through unchanged.
    	return value == null ? null : value.replace("'", "''");
    }
}
