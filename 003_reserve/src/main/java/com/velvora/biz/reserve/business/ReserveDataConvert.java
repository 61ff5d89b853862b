/*
 * Derives the values used when classifying loans for impairment provisioning: overdue-day bands,
 * whether a customer's open contract balance reaches a limit, the latest impairment row for a due
 * bill, the single-versus-portfolio provisioning flag, and rate conversions. Database names come
 * from the ARE properties at construction. Queries run through RecordBuffer, with caller-supplied
 * identifiers passed through escapeSql. Limit checks compare against the values last set through
 * the setters.
 */
package com.velvora.biz.reserve.business;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordBuffer;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.util.StringFunction;

/**
 * 
 * 此类提供部分方法可供返回某笔输入信息转换时需要的信息，如客户是否达到最大开发度
 */
public class ReserveDataConvert {
	/**
	 * Both limits start at 0, so until a setter is called any non-negative contract balance counts
	 * as reaching the limit.
	 */
	private double indLimitBalance = 0.0; //个人限额
	private double entLimitBalance = 0.0; //企业限额
	
	String srcDataBase = "src_db";
	String desDataBase = "des_db";
    /**
     * The default names above are replaced by the srcDataBase and desDataBase property values.
     */
    public ReserveDataConvert(){
    	srcDataBase = ARE.getProperty("srcDataBase");
    	desDataBase = ARE.getProperty("desDataBase");
    }
	/**
	 * 
	 * @param indLimitBalance
	 *            double
	 */
	public void setIndLimitBalance(double indLimitBalance) {
		this.indLimitBalance = indLimitBalance;
	}

	/**
	 * 
	 * @return double
	 */
	public double getIndLimitBalance() {
		return indLimitBalance;
	}

	/**
	 * 
	 * @param entLimitBalance
	 *            double
	 */
	public void setEntLimitBalance(double entLimitBalance) {
		this.entLimitBalance = entLimitBalance;
	}

	/**
	 * 
	 * @return double
	 */
	public double getEntLimitBalance() {
		return entLimitBalance;
	}

	/**
	 * 根据已经计算出的逾期天数获得逾期的标识类型，即赋值
	 * @param overDueDays
	 *            逾期天数
	 * @return String
	 */
	public String getOverDueSign(int overDueDays) {
		String overDueSign = null;
		// Upper bounds are inclusive. For example, 30 days gives RESERVE_OVERDAYS_30, 31 gives
		// RESERVE_OVERDAYS_90 and 200 gives RESERVE_OVERDAYS_360. Anything above 360 gives
		// RESERVE_OVERDAYS_MORE, so RESERVE_OVERDAYS_MORETHAN360 is not produced here.
		if (overDueDays <= 0) {
			overDueSign = ReserveConstants.RESERVE_NOT_OVERDAYS;
		} else if (overDueDays <= 30) {
			overDueSign = ReserveConstants.RESERVE_OVERDAYS_30;
		} else if (overDueDays <= 90) {
			overDueSign = ReserveConstants.RESERVE_OVERDAYS_90;
		} else if (overDueDays <= 180) {
			overDueSign = ReserveConstants.RESERVE_OVERDAYS_180;
		} else if (overDueDays <= 360) {
			overDueSign = ReserveConstants.RESERVE_OVERDAYS_360;
		} else {
			overDueSign = ReserveConstants.RESERVE_OVERDAYS_MORE;
		}

		return overDueSign;
	}

    /**
     * 借据的实际到期日与当前日期之间的时间差实时获取
     * @param serialNo
     * @return
     * @throws RecordSetException
     */
	public int getOverDays(String serialNo)
			throws RecordSetException {
		int overDays = 0;
		String overDate = null;
		RecordBuffer rb = RecordBuffer.getRecordBuffer(new StringBuffer()
		.append("datasource:db:").append(srcDataBase).append(":SELECT ACTUALMATURITY FROM BUSINESS_DUEBILL where SERIALNO = '")
		.append(escapeSql(serialNo)).append("':etc/are.xml:,").toString());
		if (rb != null) {
			// Only the first due-bill row with this serial number is read.
			overDate = rb.getFirstRecord().getField("ACTUALMATURITY")
					.getString();
			// This counts the days from actual maturity to today. A due bill not yet past maturity
			// gives zero or less, which is clamped to 0 below.
			overDays = DateTools.getDateDistance(overDate,StringFunction.getToday());
            if(overDays<=0)
            {
				overDays = 0;
            }
		}
		return overDays;
	}

	
	/**
	 * 获取指定某笔借据资产最新的是否曾经减值标志,主要用于从基表到准底表的转换中
	 * @param accountMonth
	 * @param dueBillNo
	 * @param frequency
	 * @return String
	 * @throws Exception
	 */
	public String isEverValue(String accountMonth,String dueBillNo,int frequency)
			throws Exception {
		String everValue = null;
		
		Record record = getNewestRecord(accountMonth,dueBillNo,frequency);
		if(record!=null){
			
			everValue = record.getField("ISEVERDEVALUE").getString();
		}
		else{
			
			// With no row in this period or the previous one, the loan is treated as never
			// impaired.
			everValue = ReserveConstants.RESERVE_NOT_EVERDEVALUE;
		}
		return everValue;
	}
	

	/**
	 * 获取指定某笔借据最新的减值准备总和
	 * @param accountMonth
	 * @param dueBillNo
	 * @param frequency
	 * @return
	 * @throws Exception
	 */
	public double getNewestReserveSum(String accountMonth,String dueBillNo,int frequency) throws Exception
	{
		double dRcNum = 0;
		Record record = getNewestRecord(accountMonth,dueBillNo,frequency);
		if(record!=null)
			dRcNum = record.getField("RESERVESUM").getDouble();
		return dRcNum;
		
	}
	
	
	/**
	 * 从准备底表中获得最新的借据时间的减值记录
	 * 
	 * @param accountMonth
	 * @param dueBillNo
	 * @param frequency
	 * @return
	 * @throws Exception
	 */
	private Record getNewestRecord(String accountMonth,String dueBillNo,int frequency)
		throws Exception
	{
		Record record = null;
		// An invalid month returns null without querying.
		if(DateTools.checkDateFormat(accountMonth)){
			String sql = new StringBuffer().append("datasource:db:").append(desDataBase).append(":SELECT * FROM RESERVE_TOTAL")
			.append(" where ACCOUNTMONTH = '").append(accountMonth)
			.append("' and DUEBILLNO = '").append(escapeSql(dueBillNo))
			.append("':etc/are.xml:,").toString();
	    	
			RecordBuffer recordBuffer = RecordBuffer.getRecordBuffer(sql);
			if(recordBuffer.getRecords().size()>0){
				record = recordBuffer.getFirstRecord();
			}
			else{
		    	// The lookup falls back one period only. getLastAccountMonth returns a yyyy/MM
		    	// month, so quarterly 2024/05 is retried as 2024/03, and older rows are not
		    	// searched.
		    	String lastAccountMonth = DateTools.getLastAccountMonth(accountMonth,frequency);

				String sql1 = new StringBuffer().append("datasource:db:").append(desDataBase).append(":SELECT * FROM RESERVE_TOTAL")
				.append(" where ACCOUNTMONTH = '").append(lastAccountMonth)
				.append("' and DUEBILLNO = '").append(escapeSql(dueBillNo))
				.append("':etc/are.xml:,").toString();
		    	
				RecordBuffer recordBuffer1 = RecordBuffer.getRecordBuffer(sql1);
				if(recordBuffer1.getRecords().size()>0){
					record = recordBuffer1.getFirstRecord();
				}

			}
		}
		
		return record;
	}

	/**
	 * 获取指定某笔借据资产的折算人民币余额
	 * @param limitBalance
	 *            double
	 * @param exchangeRate
	 *            double
	 * @return double
	 */
	public double getRMBBalance(double limitBalance,double exchangeRate){
		/***转化成统一的汇金额****/
		return limitBalance*exchangeRate;

	}

	/**
	 * 判断该客户下所有合同的余额总和是否达到企业限额
	 * @param customerID
	 * 
	 * @return String
	 */
	public String isEntMaxTotal(String customerID)
			throws RecordSetException {
		String isMax = null;
		double balance = getContractBalance(customerID);
		// Equal counts as reaching the limit: a balance equal to the limit already gives
		// RESERVE_IS_MAXTOTAL.
		if (getEntLimitBalance() <= balance) {
			isMax = ReserveConstants.RESERVE_IS_MAXTOTAL;
		} else {
			isMax = ReserveConstants.RESERVE_NOT_MAXTOTAL;

		}
		return isMax;
	}
	
	/**
	 * 判断该客户下所有合同的余额总和是否达到个人限额
	 * @param customerID
	 * 
	 * @return String
	 */
	public String isIndMaxTotal(String customerID)
			throws RecordSetException {
		String  isMax = null;
		double balance = getContractBalance(customerID);
		if (getIndLimitBalance() <= balance) {
			isMax = ReserveConstants.RESERVE_IS_MAXTOTAL;
		} else {
			isMax = ReserveConstants.RESERVE_NOT_MAXTOTAL;

		}
		return isMax;
	}

	/**
	 * 获取一个客户的所有未终结合同的余额总和
	 * @param customerID
	 * @return balance
	 */
	public double getContractBalance(String customerID) throws RecordSetException {
		double balance = 0.0;
		// Sums BALANCE over the customer's contracts whose FINISHDATE is null, empty or a single
		// space. nvl turns the sum into 0 when no row matches.
		RecordBuffer rb = RecordBuffer.getRecordBuffer(new StringBuffer()
		.append("datasource:db:").append(srcDataBase).append(":SELECT ")
		.append(" nvl(SUM(BALANCE),0) as isMax FROM")
		.append(" BUSINESS_CONTRACT where CUSTOMERID = '").append(escapeSql(customerID)).append("' and (FINISHDATE IS NULL OR FINISHDATE = '' OR FINISHDATE = ' ')").toString());
	if (rb != null) {
		balance = rb.getFirstRecord().getField("isMax").getDouble();
	}
		return balance;
	}

	/**
	 * 取分类到表中应该赋值的减值系数，即是否减值。 对是否减值，是否达最大开发度，是否曾经减值进行判定赋值
	 * 
	 * @param isEverDevalue
	 * @param isMax
	 * @param finallyResult
	 * @return
	 */
	public String getCalculateFlag(String isEverDevalue, String isMax,
			String finallyResult) {
		String calculateFlag = null;
		// Null arguments become empty strings, which match none of the codes below.
		if(isEverDevalue == null){isEverDevalue = "";}
		if(isMax == null){isMax = "";}
		if(finallyResult == null){finallyResult = "";}
		// Any one condition selects single-item provisioning. For example, ("2", "2", "02") gives
		// RESERVE_COMP, while ("2", "2", "04") or a prior impairment of "1" gives RESERVE_SINGLE.
		if (isEverDevalue.equals(ReserveConstants.RESERVE_IS_EVERDEVALUE)
				|| isMax.equals(ReserveConstants.RESERVE_IS_MAXTOTAL)
				|| finallyResult.equals(ReserveConstants.CLASSIFY_RESULT_03)
				|| finallyResult.equals(ReserveConstants.CLASSIFY_RESULT_04)
				|| finallyResult.equals(ReserveConstants.CLASSIFY_RESULT_05)) {
			calculateFlag = ReserveConstants.RESERVE_SINGLE;

		} else {
			calculateFlag = ReserveConstants.RESERVE_COMP;
		}
		return calculateFlag;
	}

	/**
	 * 成批量计算时自动赋值是否减值标志
	 * 
	 * @param isMax
	 * @param finallyResult
	 * @return
	 */
	public String getCalculateFlag(String isMax, String finallyResult) {
		// The loan counts as never impaired, so only the limit and classification decide the result.
		return getCalculateFlag(ReserveConstants.RESERVE_NOT_EVERDEVALUE, isMax, finallyResult);
	}

	/**
	 * 成批量计算时自动赋值是否减值标志
	 * 
	 * @param finallyResult
	 * @return
	 */
	public String getCalculateFlag(String finallyResult) {
		// Both other conditions are fixed to their negative codes, so only a classification of 03,
		// 04 or 05 yields RESERVE_SINGLE.
		return getCalculateFlag(ReserveConstants.RESERVE_NOT_EVERDEVALUE, ReserveConstants.RESERVE_NOT_MAXTOTAL, finallyResult);
	}

	/**
	 * 
	 * @param contractRateType
	 *            String
	 * @param contractRate
	 *            double
	 * @param rateCode
	 *            String
	 * @return double
	 */
	public double transferContractRateToAuditRate(String contractRateType,
			double contractRate, String rateCode) {
		double auditRate = 0.0;
		// A RATE_Y contract rate is taken as annual, and a RATE_M rate is multiplied by 12 to
		// annualise it, before transferRate converts it to rateCode's unit. For example, monthly
		// 0.005 with RATE_D gives 0.06/360, about 0.000167. Any other type is logged at debug
		// level and gives 0.
		if (ReserveConstants.RATE_Y.equals(contractRateType)) {
			auditRate = this.transferRate(contractRate, rateCode);
		} else if (ReserveConstants.RATE_M.equals(contractRateType)) {
			auditRate = this.transferRate(contractRate * 12, rateCode);
		} else {
			ARE.getLog().debug("合同利率只能为年或者月利率，输入信息有误");
		}
		return auditRate;
	}

	/**
	 * 
	 * @param rate
	 *            double.
	 * @param rateCode
	 *            java.lang.String
	 * @return double
	 */
	private double transferRate(double rate, String rateCode) {
		double auditRate = 0.0;
		// Expects an annual rate. RATE_Y keeps it, RATE_M divides it by 12 and RATE_D divides it
		// by 360, a 360-day year; any other code gives 0.
		if (ReserveConstants.RATE_Y.equals(rateCode)) { // 转化成年（FRE_Y），与计算口径一致
			auditRate = rate;
		}
		if (ReserveConstants.RATE_M.equals(rateCode)) {
			auditRate = rate / 12;
		}
		if (ReserveConstants.RATE_D.equals(rateCode)) {
			auditRate = rate / 360;
		}
		return auditRate;
	}
	
	/**
	 * 
	 * @param classifyResult String
	 * @return String
	 */
	public String getClassifyResult(String classifyResult) {
		
		if(classifyResult==null||classifyResult.equals("")){
			// A null or empty classification defaults to CLASSIFY_RESULT_01.
			classifyResult = ReserveConstants.CLASSIFY_RESULT_01;
		}
		return classifyResult;
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes. Null is returned as is, and StringBuffer then appends it as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
	
}
