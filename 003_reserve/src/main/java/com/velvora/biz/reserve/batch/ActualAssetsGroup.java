/*
 * Computes the provision for one loan record by its customer type. assetsGroupSplit sends
 * enterprise records to entCompReserveSum and individual records to indCompReserveSum, and any
 * other or null type yields 0. Each of those loads a parameter record for the account month and
 * picks a loss rate, by five-level classification for enterprises and by overdue days for
 * individuals. It then takes the surplus cost, or the balance when that is absent or 0, and
 * multiplies it through CompFormula. The account month and database name are read from ARE
 * properties when the instance is built, so InitBaseDataUnit must have set them before any
 * instance is created.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.biz.reserve.business.ReserveConstants;
import com.velvora.biz.reserve.business.ReserveCustomerPara;

/**
 * 实际资产组合
 * 专用于计算实际资产
 */
public class ActualAssetsGroup implements AssetsGroup {

	/**
	 * Captured once at construction; a later change to the ARE property does not reach an instance
	 * that already exists.
	 */
	private String accountMonth = ARE.getProperty("accountMonth");
	private String dataBaseName = ARE.getProperty("dataBaseName");
	
	/**
	 * 根据五级分类的状态获得相应的损失率
	 * @param classifyFlag 分类标志
	 * @param reservePara 计提条件Record
	 * @return 损失率
	 */
	private double getClassifyLossRate(String classifyFlag,Record reservePara){
		// The flag is compared against all five classification constants and at most one can
		// match; a null or unknown flag leaves the rate at 0, so the provision becomes 0.
		double lossrate = 0;
		if(ReserveConstants.CLASSIFY_RESULT_01.equals(classifyFlag)){
			lossrate = reservePara.getField("LOSSRATE1").getDouble();
		}
		if(ReserveConstants.CLASSIFY_RESULT_02.equals(classifyFlag)){
			lossrate = reservePara.getField("LOSSRATE2").getDouble();
		}
		if(ReserveConstants.CLASSIFY_RESULT_03.equals(classifyFlag)){
			lossrate = reservePara.getField("LOSSRATE3").getDouble();
		}
		if(ReserveConstants.CLASSIFY_RESULT_04.equals(classifyFlag)){
			lossrate = reservePara.getField("LOSSRATE4").getDouble();
		}
		if(ReserveConstants.CLASSIFY_RESULT_05.equals(classifyFlag)){
			lossrate = reservePara.getField("LOSSRATE5").getDouble();
		}
		return lossrate;
	}
	
	
	/**
	 * 根据逾期天数获得损失率
	 * 逾期天数<=0，损失率1
	 * 逾期天数<=30，损失率2
	 * 逾期天数<=90，损失率3
	 * 逾期天数<=180，损失率4
	 * 逾期天数<=360，损失率5
	 * 逾期天数>360，损失率6
	 * @param overdueDays 逾期天数
	 * @param reservePara 计提条件 Record
	 * @return 损失率
	 */
	private double getOverdueDaysLossRate(int overdueDays,Record reservePara){
		// The bands include their upper bound: 30 days gives LOSSRATE2, 31 to 90 days gives
		// LOSSRATE3, and 0 or any negative value gives LOSSRATE1.
		double lossrate = 0;
		if(overdueDays <= 0){
			lossrate = reservePara.getField("LOSSRATE1").getDouble();
		}else if(overdueDays <= 30){
			lossrate = reservePara.getField("LOSSRATE2").getDouble();
		}else if (overdueDays <= 90){
			lossrate = reservePara.getField("LOSSRATE3").getDouble();
		}else if (overdueDays <= 180){
			lossrate = reservePara.getField("LOSSRATE4").getDouble();
		}else if (overdueDays <= 360){
			lossrate = reservePara.getField("LOSSRATE5").getDouble();
		}else {
			lossrate = reservePara.getField("LOSSRATE6").getDouble();
		}
		return lossrate;
	}
	
	/**
	 * 取得企业业务计提金额的总和
	 * @param record
	 * @return 企业业务计提金额
	 * @throws RecordSetException
	 */
	protected double entCompReserveSum(Record record)throws RecordSetException{
		double reservesum = 0;
		double LossRate = 0;
		Field SurplusCost = record.getField("SURPLUSCOST");
		Field Balance = record.getField("BALANCE");
		Field Fiveclassify = record.getField("FIVECLASSIFY");
		
		//获得企业业务的计提参数
		Record reservePara = new ReserveCustomerPara(dataBaseName,"RESERVE_ENTPARA",true).getReservePara(accountMonth, "01");
		
		// The parameter record comes from the enterprise table for this account month and asset
		// group type "01". When none matches, the error is logged and thrown, so the record fails
		// instead of getting a zero reserve.
		if(reservePara == null){
			ARE.getLog().error("Reserve_EntPara表中未找到符合条件的数据！会计月份："+accountMonth+"，资产组类型："+"01");
			throw new RecordSetException("Reserve_EntPara表中未找到符合条件的数据！会计月份："+accountMonth+"，资产组类型："+"01");
		}
		
		//贷款损失率调整倍数
		Field RateOfLoss = reservePara.getField("RATEOFLOSS");
		//校正因子
		Field AdjustModulus = reservePara.getField("ADJUSTMODULUS");
		
		// A null multiplier or adjust factor stays 0 here, and because CompFormula multiplies all
		// four inputs the provision then comes out as 0.
		double rateOfLossValue = 0; 
		double adjustModulusValue = 0; 
		
		if(!RateOfLoss.isNull()){
			rateOfLossValue = RateOfLoss.getDouble();
		}
		if(!AdjustModulus.isNull()){
			adjustModulusValue = AdjustModulus.getDouble();
		}
		
		//若Surplu_Cost不为空，取 Surplu_Cost字段的值，否则取Balance字段的值 
		if((SurplusCost == null) || (SurplusCost.getDouble() == 0)){
			// The base amount is the balance when SURPLUSCOST is absent or 0, otherwise the
			// surplus cost; a null FIVECLASSIFY falls back to LOSSRATE1.
			if(!Fiveclassify.isNull()){
				LossRate = getClassifyLossRate(Fiveclassify.getString(), reservePara);
				reservesum = CompFormula(Balance.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}else{
				LossRate = reservePara.getField("LOSSRATE1").getDouble();
				reservesum = CompFormula(Balance.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}
		}else{
			if(!Fiveclassify.isNull()){
				LossRate = getClassifyLossRate(Fiveclassify.getString(), reservePara);
				reservesum = CompFormula(SurplusCost.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}else{
				LossRate = reservePara.getField("LOSSRATE1").getDouble();
				reservesum = CompFormula(SurplusCost.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}
		}

		return reservesum;
	}
	
	/**
	 * 取得个人业务计提金额的总和
	 * @param record
	 * @return 个人业务计提金额
	 * @throws RecordSetException
	 */
	protected double indCompReserveSum(Record record)throws RecordSetException{
		double reservesum = 0;
		double LossRate = 0;
		Field SurplusCost = record.getField("SURPLUSCOST");
		Field Balance =record.getField("BALANCE");
		Field OverDueState = record.getField("OVERDUESTATE");
		
		//获得个人业务的计提参数
		Record reservePara = new ReserveCustomerPara(dataBaseName,"RESERVE_INDPARA",true).getReservePara(accountMonth, "03");
		
		// Same rule as the enterprise path, but against the individual parameter table and asset
		// group type "03".
		if(reservePara == null){
			ARE.getLog().error("Reserve_IndPara表中未找到符合条件的数据！会计月份："+accountMonth+"，资产组类型："+"03");
			throw new RecordSetException("Reserve_IndPara表中未找到符合条件的数据！会计月份："+accountMonth+"，资产组类型："+"03");
		}
		
		//贷款损失率调整倍数
		Field RateOfLoss = reservePara.getField("RATEOFLOSS");
		//校正因子
		Field AdjustModulus = reservePara.getField("ADJUSTMODULUS");
		
		double rateOfLossValue = 0; 
		double adjustModulusValue = 0; 
		
		if(!RateOfLoss.isNull()){
			rateOfLossValue = RateOfLoss.getDouble();
		}
		if(!AdjustModulus.isNull()){
			adjustModulusValue = AdjustModulus.getDouble();
		}
		
		//若Surplu_Cost不为空，取 Surplu_Cost字段的值，否则取Balance字段的值 
		if(SurplusCost.isNull() || (SurplusCost.getDouble() == 0)){
			// OVERDUESTATE is read as a day count and banded by getOverdueDaysLossRate; a null
			// value falls back to LOSSRATE1, the same rate as a loan that is not overdue.
			if(!OverDueState.isNull()){
				LossRate = getOverdueDaysLossRate(OverDueState.getInt(), reservePara);
				reservesum = CompFormula(Balance.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}else{
				LossRate = reservePara.getField("LOSSRATE1").getDouble();
				reservesum = CompFormula(Balance.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}
		}else{
			if(!OverDueState.isNull()){
				LossRate = getOverdueDaysLossRate(OverDueState.getInt(), reservePara);
				reservesum = CompFormula(SurplusCost.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}else{
				LossRate = reservePara.getField("LOSSRATE1").getDouble();
				reservesum = CompFormula(SurplusCost.getDouble(),LossRate,rateOfLossValue,adjustModulusValue);
			}
		}
		
		return reservesum;
	}


	/**
	 * 按照客户类型分别计算企业业务和个人业务的计提金额
	 */
	public final double assetsGroupSplit(Record record)throws RecordSetException {
		double reservesum = 0;
		// The two checks are independent ifs, so a type matching neither constant returns 0
		// without touching the parameter tables; a null type also returns 0.
		Field CustomerType = record.getField("CUSTOMERTYPE");
		//如果客户类型为空，不计提。
		if(!CustomerType.isNull()){
			//如果客户类型为"01:企业客户",计算企业客户的总计提金额。
			if(CustomerType.getString().equals(ReserveConstants.CUST_TYPE_ENT)){
				reservesum = entCompReserveSum(record);
			}
			//如果客户类型为"03:个人客户",计算个人客户的总计提金额。
			if(CustomerType.getString().equals(ReserveConstants.CUST_TYPE_IND)){
				reservesum = indCompReserveSum(record);
			}
		}
		return reservesum;
	}
	
	/**
	 * Reserve公式
	 * @param balance
	 * @param lossRate
	 * @param rateOfLoss
	 * @param adjustModulus
	 * @return 单笔贷款计提金额
	 */
	protected double CompFormula(double balance,double lossRate,double rateOfLoss,double adjustModulus){
		// Worked example: balance 10000, loss rate 0.02, multiplier 1.5 and adjust factor 1.0 give
		// 10000 × 0.02 × 1.5 × 1.0 = 300.
		return balance * lossRate * rateOfLoss * adjustModulus;
	}
	
	
}
