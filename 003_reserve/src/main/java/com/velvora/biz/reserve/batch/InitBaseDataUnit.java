/*
 * Initializes the batch run by reading the account month, account flag and database names from its
 * own properties and filling in defaults. It derives the effective account month through DateTools
 * and publishes all values as ARE properties, which later units such as ActualAssetsGroup read.
 * Returns 1 on success and 2 if any step throws.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.util.DataConvert;
import com.velvora.biz.reserve.business.DateTools;
import com.velvora.task.ExecuteUnit;

/**
 * 初始化基础数据
 * 获取会计月份并设置数据库名称等基础参数
 */
public class InitBaseDataUnit extends ExecuteUnit {

	
	private int returnStatus = 1;
	@Override
	public int execute() {
		try{
			String baseAccountMonth = getProperty("accountMonth");
			String querybase = getProperty("srcDataBase");
			String restbase = getProperty("desDataBase");
			String dataBaseName = getProperty("dataBaseName");
			
			if(querybase == null || "".equals(querybase)){
				querybase = "als";
			}
			if(restbase == null || "".equals(restbase)){
				restbase = "rps";
			}
			// An empty database name falls back to the destination database, which has itself
			// already defaulted to "rps" if it was empty.
			if(dataBaseName == null || "".equals(dataBaseName)){
				dataBaseName = restbase;
			}
			
			String accountFlag = getProperty("accountFlag");
			String accountMonth = DateTools.getAccountMonth(baseAccountMonth,DataConvert.toInt(accountFlag));
			ARE.setProperty("accountMonth", accountMonth);
			ARE.setProperty("accountFlag", accountFlag);
			ARE.setProperty("srcDataBase", querybase);
			ARE.setProperty("desDataBase", restbase);
			ARE.setProperty("dataBaseName", dataBaseName);
			// The derived account month is also set on the owning task, not only as a global ARE
			// property.
			this.getTarget().getTask().setProperty("accountMonth", accountMonth);
			
			logger.info("会计月份为："+accountMonth);
			
			returnStatus = 1;
		}catch(Exception e){
			logger.error("初始化出错！",e);
			returnStatus = 2;
		}
		return returnStatus;
	}

}
