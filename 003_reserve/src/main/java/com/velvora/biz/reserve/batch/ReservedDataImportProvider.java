/*
 * Fills derived columns on each imported impairment record after the base provider has loaded it.
 * open must run first: it reads accountMonth and accountFlag from ARE properties, passes the
 * corporate and individual limit balances to the ReserveDataConvert helper, and creates the
 * exchange-rate table. fillRecord then uses that state for every record. Each step runs only when
 * its target field exists in the record. Most lookup errors are logged and leave the loaded value
 * in place, so one bad record does not stop the import. The calculation flag is derived from
 * fields filled earlier in the same call, so step order matters.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.DefaultDataSourceProvider;
import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.dpx.recordset.RecordSet;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.log.Log;
import com.velvora.are.util.DataConvert;
import com.velvora.are.util.StringFunction;
import com.velvora.biz.reserve.business.ReserveConstants;
import com.velvora.biz.reserve.business.ReserveDataConvert;
import com.velvora.biz.reserve.business.ReserveErate;

import java.sql.SQLException;

/**
 * 功能：导入减值数据时填充衍生字段：会计月份、转换后的分类结果、原币汇率、逾期天数、历史减值标志、
 * 最新减值金额、是否金额重大、计算标志、转换后的执行利率、录入日期和批量时间。
 */
public class ReservedDataImportProvider extends DefaultDataSourceProvider {
	private Log logger = ARE.getLog();
	/**
	 * Rate-type settings passed, along with the record's contract rate, to
	 * transferContractRateToAuditRate when the audit rate is zero.
	 */
	private String contractRate = null;
	private String auditRate = null;
	private String accountMonth = null; // 本期会计月份
	/**
	 * Read in open and converted with DataConvert.toInt for the history and newest-reserve
	 * lookups.
	 */
	private String accountFlag = null;
	private String dataBaseName = ARE.getProperty("dataBaseName");// 数据库名字
	/**
	 * Both limits are copied into rdc only in open, so they must be set before open; changing them
	 * afterwards does not reach rdc.
	 */
	private double entLimitBalance = 0; // 对公金额重大界限
	private double indLimitBalance = 0; // 个人金额重大界限

	private ReserveDataConvert rdc = new ReserveDataConvert();// 各种数据转换和判断方法基类
	/**
	 * Null until open creates it; the exchange-rate step in fillRecord depends on this.
	 */
	private ReserveErate rate = null; // 汇率表

	public ReservedDataImportProvider() {
		super();
	}

	public void fillRecord() throws SQLException {
		super.fillRecord();

		// getField can return null when the record has no such column, which is why each step
		// below checks its own target field first.
		Field f_AccountMonth = currentRecord.getField("ACCOUNTMONTH");
		Field f_DuebillNo = currentRecord.getField("DUEBILLNO");
		Field f_FiveClassify = currentRecord.getField("FIVECLASSIFY");
		Field f_Currency = currentRecord.getField("CURRENCY");
		Field f_ExchangeRate = currentRecord.getField("EXCHANGERATE");
		Field f_OverdueState = currentRecord.getField("OVERDUESTATE");
		Field f_IsEverDevalue = currentRecord.getField("ISEVERDEVALUE");
		Field f_IsMaxTotal = currentRecord.getField("ISMAXTOTAL");
		Field f_CustomerId = currentRecord.getField("CUSTOMERID");
		Field f_CustomerType = currentRecord.getField("CUSTOMERTYPE");
		Field f_CalculateFlag = currentRecord.getField("CALCULATEFLAG");
		Field f_AuditRate = currentRecord.getField("AUDITRATE");
		Field f_ContractRate = currentRecord.getField("CONTRACTRATE");
		Field f_InputDate = currentRecord.getField("INPUTDATE");
		Field f_BatchTime = currentRecord.getField("BATCHTIME");
		Field f_ReserveSum = currentRecord.getField("RESERVESUM");

		// 填入本月数据
		if (f_AccountMonth != null)
			f_AccountMonth.setValue(getAccountMonth());
		// 转换五级分类为新分类结果
		if (f_FiveClassify != null)
			f_FiveClassify.setValue(rdc.getClassifyResult(f_FiveClassify.getString()));
		// 如果币种不为空，去汇率表中取此币种汇率
		if (f_ExchangeRate != null && !f_Currency.isNull()) {
			try {
				f_ExchangeRate.setValue(rate.getExchangeRate(getAccountMonth(),
						f_Currency.getString()));
			} catch (RecordSetException e) {
				logger.error("利率表获取数据异常", e);
			}
		}
		// 借据号不为空时，获取逾期天数
		if (f_OverdueState != null && !f_DuebillNo.isNull()) {
			try {
				f_OverdueState.setValue(rdc.getOverDays(f_DuebillNo.getString()));
			} catch (RecordSetException e) {
				logger.error("获取逾期天数出错,出错借据号为：" + f_DuebillNo.getString(), e);
			}
		}
		// 取出历史减值标志
		if (f_IsEverDevalue != null && !f_DuebillNo.isNull()) {
			try{
				f_IsEverDevalue.setValue(rdc.isEverValue(getAccountMonth(),
						f_DuebillNo.getString() , DataConvert.toInt(getAccountFlag())));
			}catch(RecordSetException e){
				logger.error("获取历史减值信息出错,出错借据号为："+f_DuebillNo.getString(),e);
			}catch(Exception e){
				logger.error(e.getMessage()+",出错借据号为："+f_DuebillNo.getString(),e);
			}
		}
		// 获取最近一次的减值金额
		if(f_ReserveSum != null){
			try{
				f_ReserveSum.setValue(rdc.getNewestReserveSum(getAccountMonth(), f_DuebillNo.getString(), DataConvert.toInt(getAccountFlag())));
			}catch(Exception e){
				logger.error("取最新减值金额出错，出错借据号为："+f_DuebillNo.getString(),e);
			}
		}
		// 是否金额重大
		if (f_IsMaxTotal != null && !f_CustomerId.isNull()
				&& !f_CustomerType.isNull()&&f_CustomerType.getString().length()>0) {
			try {
				if (f_CustomerType.getString().equals(ReserveConstants.CUST_TYPE_ENT)) {//对公
					f_IsMaxTotal.setValue(rdc.isEntMaxTotal(f_CustomerId
							.getString()));
				} else if (f_CustomerType.getString().equals(ReserveConstants.CUST_TYPE_IND)) {//个人
					f_IsMaxTotal
							.setValue(rdc
									.isIndMaxTotal(f_CustomerId.getString()));
				}
			} catch (RecordSetException e) {
				logger.error("计算是否金额重大出错,出错借据号为："+f_DuebillNo.getString(), e);
			}
		}
		// Must follow the three steps that fill IsEverDevalue, IsMaxTotal and FiveClassify,
		// because it reads their updated values.
		if(f_CalculateFlag != null){
			// 根据历史减值标志、是否金额重大和分类结果确定计算标志
			f_CalculateFlag.setValue(rdc.getCalculateFlag(f_IsEverDevalue.getString(), f_IsMaxTotal.getString(), f_FiveClassify.getString()));
		}
		// 填入转换后的执行利率
		if(f_AuditRate != null && f_AuditRate.getDouble() ==0){
			f_AuditRate.setValue(rdc.transferContractRateToAuditRate(getContractRate(),f_ContractRate.getDouble(), getAuditRate()));
		}
		// Both stamps are taken on each fillRecord call, so batch times can differ between records
		// of one import.
		if(f_InputDate != null){
			f_InputDate.setValue(StringFunction.getToday());
		}
		if(f_BatchTime != null){
			f_BatchTime.setValue(StringFunction.getNow());
		}
	}

	/**
	 * The base open runs first, then the period settings are read. The rate table is rebuilt on
	 * every open.
	 */
	public void open(RecordSet rs) throws RecordSetException {
		super.open(rs);
		setAccountMonth(ARE.getProperty("accountMonth"));
		setAccountFlag(ARE.getProperty("accountFlag"));
		rdc.setEntLimitBalance(getEntLimitBalance());
		rdc.setIndLimitBalance(getIndLimitBalance());
		
		// 从汇率表中获取本期汇率
		rate = new ReserveErate(true);
	}

	/**
	 * @return Returns the entLimitBalance.
	 */
	public double getEntLimitBalance() {
		return entLimitBalance;
	}

	/**
	 * @param entLimitBalance
	 *            The entLimitBalance to set.
	 */
	public void setEntLimitBalance(double entLimitBalance) {
		this.entLimitBalance = entLimitBalance;
	}

	/**
	 * @return Returns the indLimitBalance.
	 */
	public double getIndLimitBalance() {
		return indLimitBalance;
	}

	/**
	 * @param indLimitBalance
	 *            The indLimitBalance to set.
	 */
	public void setIndLimitBalance(double indLimitBalance) {
		this.indLimitBalance = indLimitBalance;
	}

	/**
	 * @return Returns the accountMonth.
	 */
	public String getAccountMonth() {
		return accountMonth;
	}

	/**
	 * @param accountMonth
	 *            The accountMonth to set.
	 */
	public void setAccountMonth(String accountMonth) {
		this.accountMonth = accountMonth;
	}

	public String getDataBaseName() {
		return dataBaseName;
	}

	public void setDataBaseName(String dataBaseName) {
		this.dataBaseName = dataBaseName;
	}

	/**
	 * @return Returns the accountFlag.
	 */
	public String getAccountFlag() {
		return accountFlag;
	}

	/**
	 * @param accountFlag
	 *            The accountFlag to set.
	 */
	public void setAccountFlag(String accountFlag) {
		this.accountFlag = accountFlag;
	}

	/**
	 * @return Returns the contractRate.
	 */
	public String getContractRate() {
		return contractRate;
	}

	/**
	 * @param contractRate
	 *            The contractRate to set.
	 */
	public void setContractRate(String contractRate) {
		this.contractRate = contractRate;
	}

	/**
	 * @return Returns the auditRate.
	 */
	public String getAuditRate() {
		return auditRate;
	}

	/**
	 * @param auditRate
	 *            The auditRate to set.
	 */
	public void setAuditRate(String auditRate) {
		this.auditRate = auditRate;
	}

}
