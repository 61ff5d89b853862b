/*
 * Works out the base date used for impairment provisioning from a mode, a provisioning frequency
 * and a current date fixed at construction. Mode RESERVE_FRE_RAD uses the day before the system
 * date. Mode RESERVE_FRE_FIX derives it from the end of the provisioning period that contains the
 * current date.
 */
package com.velvora.biz.reserve.business;

import com.velvora.are.util.StringFunction;

public class BaseDateManager
{
	//基准日的获取方式
    private String baseDateModel = ReserveConstants.RESERVE_FRE_FIX;
	//减值计提口径 
    
    private int    dateScope     =  ReserveConstants.FRE_M;
    //计算基准日所需要的当前日期
	private String      curDate  =  StringFunction.getToday();
	
	
    public BaseDateManager(String baseDateModel, int dateScope, String curDate)
    {
        this.baseDateModel = baseDateModel;
        this.dateScope = dateScope;
        this.curDate = curDate;
    }
    /**
     * 获取基准日期
     * 
     */
    public String getBaseDate() throws Exception
    {
        String baseDate = null;
        // A null mode is replaced in the field itself by an empty string, so it reaches the
        // exception below instead of raising a NullPointerException.
        if(baseDateModel==null)baseDateModel="";
        if(baseDateModel.equals(ReserveConstants.RESERVE_FRE_RAD)) //RAD 方式直接获取当前时间的前一天
        {
            // This branch reads the system date and ignores both curDate and dateScope.
            baseDate = DateTools.getYesterday(StringFunction.getToday());

        }
        else if(baseDateModel.equals(ReserveConstants.RESERVE_FRE_FIX))
        {
            baseDate = getFixBaseDate();
        }
        else
        {
            throw new Exception("基准日期获取方式不合法");
        }
        return baseDate;
    }
    /**
     * 获取减值计提的基准日期
     * 取当前日期所在计提期末月的最后一天的前一天，日计提时取当前日期的前一天
     * @return
     * @throws Exception
     */
    private  String getFixBaseDate()throws Exception
    {
        
        String baseDate = null;
        switch (dateScope) {
		case ReserveConstants.FRE_D :
			// Daily frequency skips the period-end lookup, whose month mapping rejects FRE_D, and
			// offsets curDate directly.
			baseDate = StringFunction.getRelativeDate(curDate, -1);
			break;
		case ReserveConstants.FRE_M :
			baseDate = StringFunction.getRelativeDate(DateTools.getMonthLastDay(DateTools.getAccountMonth(curDate,ReserveConstants.FRE_M)), -1);
			break;
		case ReserveConstants.FRE_Q :
			
			// Example: curDate 2024/05/15 with FRE_Q maps to account month 2024/06, whose last day
			// is 2024/06/30. That date is then passed to getRelativeDate with an offset of -1.
			baseDate = StringFunction.getRelativeDate(DateTools.getMonthLastDay(DateTools.getAccountMonth(curDate,ReserveConstants.FRE_Q)), -1);
			break;
		case ReserveConstants.FRE_HY :
			
			baseDate = StringFunction.getRelativeDate(DateTools.getMonthLastDay(DateTools.getAccountMonth(curDate,ReserveConstants.FRE_HY)), -1);
			break;
		case ReserveConstants.FRE_Y :
		
			baseDate = StringFunction.getRelativeDate(DateTools.getMonthLastDay(DateTools.getAccountMonth(curDate,ReserveConstants.FRE_Y)), -1);
			break;
		default :
			throw new Exception("减值计提口径不合法");
		}
        return baseDate;
    }
}
