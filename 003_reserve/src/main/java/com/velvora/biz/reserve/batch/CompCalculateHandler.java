/*
 * Handles records whose CALCULATEFLAG equals RESERVE_COMP. For each such record it builds the
 * configured AssetsGroup by reflection and asks it for the provision. It optionally converts that
 * amount with the record's exchange rate and writes the result into RESERVESUM.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.biz.reserve.business.ReserveConstants;

/**
 * 根据资产组类来分别计算资产组的计提金额
 *
 */
public class CompCalculateHandler extends ReserveCalculateHandler {

	/**
	 * 实际资产计算类全路径.规定格式为：包名+类名
	 * <br>默认值:com.velvora.biz.reserve.batch.ActualAssetsGroup
	 */
	private String assetsGroupClass = "com.velvora.biz.reserve.batch.ActualAssetsGroup";
	/**
	 * Replaced on every calculate call, so it only holds the instance for the record currently
	 * being processed.
	 */
	private AssetsGroup assetsGroup;
	
	/**
	 * 判断该点是否处理
	 */
	public boolean accept(Record record) {
		boolean acceptFlag = false;
		Field calculateFlag = record.getField("CALCULATEFLAG");
		if((!calculateFlag.isNull()) && (ReserveConstants.RESERVE_COMP.equals(calculateFlag.getString()))){
			acceptFlag = true;
		}
		return acceptFlag;
	}
	
	/**
	 * 计算
	 */
	protected void calculate(Record record) throws RecordSetException {
		String clazzName = getAssetsGroupClass();
		// Whitespace is stripped so that a configured class name containing spaces or line breaks
		// still resolves; newInstance needs the class to have an accessible no-argument
		// constructor.
		clazzName = clazzName.replaceAll("\\s+", "");
		try {
			assetsGroup = (AssetsGroup)Class.forName(clazzName).newInstance();
		} catch (InstantiationException e) {
			logger.error("创建资产组出错", e);
			throw new RecordSetException(e);
		} catch (IllegalAccessException e) {
			logger.error("创建资产组出错", e);
			throw new RecordSetException(e);
		} catch (ClassNotFoundException e) {
			logger.error("创建资产组出错", e);
			throw new RecordSetException(e);
		}
		
		//RESERVESUM字段
		Field reserveSum = record.getField("RESERVESUM");
		double reserveValue = 0;
		Field exchangeRate = record.getField("EXCHANGERATE");
		
		if(isWithRate()){
			// With rates on, a null or 0 exchange rate skips the split and leaves the value 0; for
			// example, a split of 300 at rate 7.1 stores 2130.
			if((!exchangeRate.isNull()) && (exchangeRate.getDouble() != 0)){
				reserveValue = assetsGroup.assetsGroupSplit(record)*
						exchangeRate.getDouble();
			}
		}else{
			reserveValue = assetsGroup.assetsGroupSplit(record);
		}
		
		// The value is computed before RESERVESUM is checked, so a missing field is only reported
		// after the asset group has run.
		if(reserveSum != null){
			reserveSum.setValue(reserveValue);
		}else{
			throw new RecordSetException("RESERVESUM字段不存在");
		}
	}

	public String getAssetsGroupClass() {
		return assetsGroupClass;
	}

	public void setAssetsGroupClass(String assetsGroupClass) {
		this.assetsGroupClass = assetsGroupClass;
	}
	
	

}
