/*
 * Discounts expected cash flows to a present value at the provisioning base date. The annual rate
 * is split into a per-period rate for the chosen frequency. Each cash-flow date is turned into a
 * fractional period count measured from the base date, and the discounted amounts are summed.
 */
package com.velvora.biz.reserve.business;

/**
 * 
 *         该类主要讲预期价值的现金流根据减值计提频率折现
 * 
 */
public class CashFlowDiscountFormula
{
    private String baseDateModel = ReserveConstants.RESERVE_FRE_FIX;
    
    
    //减值计提口径
    private int scope = ReserveConstants.FRE_M;
    
	
	/**
	 * Built from the same mode, frequency and current date as this formula, and asked for the base
	 * date during discounting.
	 */
	private BaseDateManager bdm = null;
    
	public CashFlowDiscountFormula(String baseDateModel,int scope,String curDate)
	{
		this.baseDateModel = baseDateModel;
		this.scope = scope;
	    bdm = new BaseDateManager(baseDateModel,scope,curDate);
	}
    /**
     * 		计算预期价值现值的函数
     * 
     * @param rate
     * @param cashFlow
     * @param periods
     * @return
     */
	public static double getCashFlow(double rate, double cashFlow,double periods)
	{
	    // Present value of one amount. For example, 1000 at 0.01 over 2 periods gives 1000/1.0201,
	    // about 980.30. Fractional period counts are allowed.
	    return cashFlow/Math.pow(1+rate, periods);
	}
	

    /**
     * 
     * @param rate
     * @param cashFlows
     * @param dates
     * @return
     * @throws Exception 
     */
	public double getCashFlow(double rate,double[] cashFlows,String[] dates)throws Exception
	{
		double discountCashFlow = 0;
		double faceRate = 0; // 按对应计提频率转化的利率
		double periods = 0;//期限
		
		//根据折现率，按照计提频率对应转换折现率
		
	    if(scope==ReserveConstants.FRE_Y)
	    {
	    	faceRate = rate*100/100;
	    }
	    else if(scope==ReserveConstants.FRE_HY)
	    {
	    	faceRate = rate/2;
	    }
	    else if(scope==ReserveConstants.FRE_Q)
	    {
	    	faceRate = rate/4;
	    }
	    else if(scope==ReserveConstants.FRE_M)
	    {
	    	// Example: an annual 0.06 at monthly frequency gives 0.005 per period.
	    	faceRate = rate/12;
	    }
	    else if(scope==ReserveConstants.FRE_D)
	    {
	    	faceRate = rate/360;
	    }
	    else
	    {
	    	throw new Exception("减值计提口径有误");
	    }

	    // With a zero or negative period rate the amounts are summed undiscounted, and dates is
	    // never read.
	    if(faceRate<=0) //如果折现率小于等于0 则不需要进行折现计算
	    {
	    	for(double cashFlow : cashFlows) discountCashFlow += cashFlow;
	    	return discountCashFlow;
	    }
		
	    /**
	     * 计算折现值
	     */
		for(int i=0;i<cashFlows.length;i++)
		{
		   
		   // dates needs an entry for every cash flow. The base date is recomputed on each
		   // iteration, and any exception it raises propagates to the caller.
		   periods = getDateBetween(scope,dates[i], bdm.getBaseDate());
		   discountCashFlow += getCashFlow(faceRate, cashFlows[i], periods);
		}
	    return discountCashFlow;
	}

	/**
     * 
     * 求期限函数
     * 
     * 按计提频率把两个日期之间的天数换算成折现时的期数
     */
     private double getDateBetween(int frequency,String occurDate, String baseDate){
        double period = 0.0;
        // Days from the base date to the cash flow: a cash flow after the base date has a positive
        // period and is discounted.
        int dateDistance = DateTools.getDateDistance(baseDate, occurDate);
		if(frequency == ReserveConstants.FRE_Y) {
			// Periods use a 360-day year. For example, 45 days give 1.5 periods at monthly
			// frequency and 0.5 at quarterly.
			period = dateDistance/360.0;
		} else if(frequency == ReserveConstants.FRE_HY) {
			period = dateDistance/180.0;
		} else if(frequency == ReserveConstants.FRE_Q) {
			period = dateDistance/90.0;
		} else if(frequency == ReserveConstants.FRE_M) {
			period = dateDistance/30.0;
		} else if(frequency == ReserveConstants.FRE_D) {
			period = dateDistance/1.0;
		}
        return period;
    }

}
