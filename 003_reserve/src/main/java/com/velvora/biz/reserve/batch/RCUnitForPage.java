/*
 * Recomputes one loan's provision outside the batch, for page calls. The Record overload reads the
 * amounts from a Record and returns the result. The database overloads read the loan from
 * RESERVE_TOTAL, apply the same private calculate formula, and write the amount and a calculate
 * flag into the existing RESERVE_APPLY row. The caller supplies the connection, and it is neither
 * closed nor committed here.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.biz.reserve.business.ReserveConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 支持页面调用的计算工具类
 * 根据页面操作实现单笔贷款的计提金额的计算。
 * 主要依据传入的accountMonth（会计月份）、DuebillNo（借据号）在Reserve_TOTAL表及Reserve_APPLY中
 * 查询计提参数，根据计提公式实现计算，并更新Reserve_APPLY表。
 */
public class RCUnitForPage {
	/**
	 * 根据传入的record中的计提参数数据，计算该笔贷款的计提金额，如果isWithRate为true，使用汇率
	 * @param record 包含计提参数的Record对象
	 * @param isWithRate 是否带汇率重新计算。true-表示带汇率。false-表示不带汇率。
	 * @return 该笔贷款计提金额
	 */
	public static double calculateSingleReserve(Record record,boolean isWithRate){
		double reserveSum=0.0;
		// Any failure, such as a missing field, is logged and not rethrown, so the caller receives
		// 0, the same value as a zero provision.
		try{
			double SurplusCost=record.getField("SurplusCost").getDouble(); //剩余成本
			double Banlance=record.getField("Balance").getDouble(); //当前余额
			double ExchangeRate=record.getField("ExchangeRate").getDouble(); //汇率
			double PrdDiscount=record.getField("PrdDiscount").getDouble(); //已摊折让及保证金
			double ReserveSum=record.getField("ReserveSum").getDouble(); //计提金额
			reserveSum=calculate(SurplusCost,Banlance,ExchangeRate,PrdDiscount,ReserveSum, isWithRate);
		
		}catch (Exception e) {
			ARE.getLog().error("calculate() error",e);
		}
		return reserveSum;
	}
	
	/**
	 * 根据传入的DuebillNo（借据号），以及RESERVE_TOTAL在会计月份accountMonth的计提参数进行计提金额计算
	 * 重新计算并更新RESERVE_APPLY对应DuebillNo的ReserveSum、CalculateFlag字段
	 * 如果changeFlag是true，且计提金额ReserveSum<=0，CalculateFlag更新为10，否则更新为20。
	 * 
	 * @param accountMonth 会计月份
	 * @param duebillNo 借据号
	 * @param isWithRate 是否带汇率计算
	 * @param conn jdbc连接对象
	 * @param changeFlag 是否根据计提金额修改计提标志
	 * @throws Exception 查询或更新失败时抛出，页面据此得知计算未完成
	 */
	public static void calculateSingleReserve(String accountMonth,String duebillNo,boolean isWithRate,Connection conn,boolean changeFlag)throws Exception{
		String querySql="select * from RESERVE_TOTAL " +
						" where AccountMonth=? and DuebillNo=?";
		String resetSql="select * from RESERVE_APPLY where AccountMonth=? " +
						"and DuebillNo=?";
		
		ResultSet rs=null;
		PreparedStatement queryStmt=null,resetStmt=null,updateStmt=null;
		try{
			queryStmt=conn.prepareStatement(querySql);
			queryStmt.setString(1, accountMonth);
			queryStmt.setString(2, duebillNo);
			rs=queryStmt.executeQuery();
			double singleValue=0d;//计提金额
			// Only the first matching RESERVE_TOTAL row is read. Without a row, or when its flag
			// is not RESERVE_SINGLE, singleValue stays 0 and that 0 is still written below.
			if(rs.next()){
				//只有计提标志为20时才计算
				String flag=rs.getString("calculateFlag");
				if(accept(flag)){
					double SurplusCost=rs.getDouble("SurplusCost"); //剩余成本
					double Banlance=rs.getDouble("Balance"); //当前余额
					double ExchangeRate=rs.getDouble("ExchangeRate"); //汇率
					double PrdDiscount=rs.getDouble("PrdDiscount"); //已摊折让及保证金
					double ReserveSum=rs.getDouble("ReserveSum"); //计提金额
					singleValue=calculate(SurplusCost,Banlance,ExchangeRate,PrdDiscount,ReserveSum, isWithRate);
				}
			}
			rs.close();
			rs=null;
			
			//计提标志，默认为20
			String calculateFlag = ReserveConstants.RESERVE_SINGLE;
			// With changeFlag set, a result of 0 or less switches the flag to RESERVE_COMP; this
			// includes the 0 from a skipped or missing loan. Otherwise RESERVE_SINGLE is written.
			if(changeFlag){
				if(singleValue<=0.0D){//如果计提金额小于等于0，则将状态修改为不计提状态：10
					calculateFlag= ReserveConstants.RESERVE_COMP;
				}
			}
			resetStmt=conn.prepareStatement(resetSql);
			resetStmt.setString(1, accountMonth);
			resetStmt.setString(2, duebillNo);
			rs=resetStmt.executeQuery();
			// The update runs only when a RESERVE_APPLY row already exists for the month and bill
			// number; no row is inserted otherwise.
			if(rs.next()){
				String updateSql="Update RESERVE_APPLY " +
								"set ReserveSum=?"+
								",calculateFlag=? " +
								"where AccountMonth=? and DuebillNo=?";
				updateStmt=conn.prepareStatement(updateSql);
				updateStmt.setDouble(1, singleValue);
				updateStmt.setString(2, calculateFlag);
				updateStmt.setString(3, accountMonth);
				updateStmt.setString(4, duebillNo);
				updateStmt.execute();//如果已经存在该记录，则更新该记录的相关字段
			}
			rs.close();
			rs=null;
		}catch (Exception e) {
			ARE.getLog().error("calculate() error",e);
			// The exception is rethrown after logging so the page learns the recalculation failed;
			// the finally block still releases the result set and statements.
			throw e;
		}finally{
			if(rs!=null){
				try {
					rs.close();//关闭ResultSet
					rs=null;
				} catch (Exception e) {
					ARE.getLog().debug("close ASResultSet failed");
				}
			}
			try {
				if(queryStmt!=null)queryStmt.close();
				if(resetStmt!=null)resetStmt.close();
				if(updateStmt!=null)updateStmt.close();
			} catch (Exception e) {
				ARE.getLog().debug("close PreparedStatement failed");
			}
		}
		
	}
	
	/**
	 * 不带汇率计算并更新RESERVE_APPLY对应DuebillNo的ReserveSum、CalculateFlag字段
	 */
	public static void calculateSingleReserve(String accountMonth,String duebillNo,Connection conn,boolean changeFlag)throws Exception{
		calculateSingleReserve(accountMonth, duebillNo,false, conn,changeFlag);
	}
	
	
	/**
	 * 判断是否需要计算
	 * @param flag 计提标志
	 * @return 计提标志为20时返回true
	 */
	private static boolean accept(String flag){
		// Equality is tested on the constant, so a null flag returns false rather than throwing.
		return ReserveConstants.RESERVE_SINGLE.equals(flag);
	}
	
	/**
	 * 计提金额计算公式：
	 * <br>1.如果剩余成本surplusCost不为零，则计提金额=剩余成本surplusCost+计提金额reserveSum-已摊折让及保证金
	 * <br>2.如果剩余成本surplusCost为零，则计提金额=当前余额balance-已摊折让及保证金
	 * <br>3.计提金额若小于等于0，则计提金额=0
	 * <br>
	 * 根据isWithRate的值判断是否需要带入汇率重新计算计提金额。
	 * false-不带汇率重新计算。true-带入汇率重新计算。
	 * @param SurplusCost 剩余成本
	 * @param Banlance 当前余额
	 * @param ExchangeRate 汇率
	 * @param PrdDiscount 已摊折让及保证金
	 * @param ReserveSum 保存计算参数时，客户端最近一次的计提金额
	 * @return 计提金额
	 */
	private static double calculate(double SurplusCost, double Banlance,
			double ExchangeRate,double PrdDiscount,double ReserveSum, boolean isWithRate)throws Exception {
		double result=0.0;
		// Worked examples: surplus 3000, discount 500 and previous reserve 200 give 2700. Surplus
		// 0, balance 5000 and discount 800 give 4200, and with rate 7 this becomes 29400.
		if(SurplusCost!=0){
			result=SurplusCost-PrdDiscount+ReserveSum;//剩余成本+计提金额-已摊折让及保证金
		}else{
			result=Banlance-PrdDiscount;//当前余额-已摊折让及保证金
		}
		if(isWithRate){
			result=(result* ExchangeRate);
		}
		// The parameter is reused to hold the clamped result; the logged value is the one before
		// clamping, so it can be negative.
		ReserveSum=result;
		ARE.getLog().info("计提金额："+result);
		if(ReserveSum<=0){//如果小于等于0，则计提金额=0
			ReserveSum=0.0D;
		}
		return ReserveSum;
	}

}
