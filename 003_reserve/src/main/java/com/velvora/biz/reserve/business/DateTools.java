/*
 * Date helpers for provisioning that work on text dates in yyyy/MM/dd form and account months in
 * yyyy/MM form. Several entry points first validate the text with checkDateFormat and return null
 * when it fails. They then map a date to the closing month of its provisioning period through
 * returnAccountMonth, shift months or days through the StringFunction helpers, or use Calendar to
 * find a month's last day. Errors go to one shared static logger.
 */
package com.velvora.biz.reserve.business;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.are.log.Log;
import com.velvora.are.util.DataConvert;
import com.velvora.are.util.DateRange;
import com.velvora.are.util.StringFunction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 减值计提使用的日期工具类
 */
public class DateTools
{
	
	protected static Log logger = ARE.getLog();
    /**
     * 根据日期字串返回计算所此日期所在的会计月份
     * 
     * 返回结果为yyyy/MM
     */
	protected static String returnAccountMonth(String dateString,int frequency)throws Exception
	{
        String accountMonth = null;
        // The year is read from characters 0-3 and the month from 5-6, so the input needs at least
        // seven characters in yyyy/MM layout. Both yyyy/MM and yyyy/MM/dd therefore work.
        int month = DataConvert.toInt(dateString.substring(5, 7));
        
		String date = dateString.substring(0,7);//获得截取得到的会计月份
		
		
		// Each frequency maps the month to its period's closing month in the same year. For
		// example, month 08 of 2024 gives 2024/09 for FRE_Q, 2024/12 for FRE_HY and FRE_Y, and
		// 2024/08 for FRE_M. FRE_D and any other value throw.
		switch(frequency) {
		
		case ReserveConstants.FRE_Y: {
		    accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/12").toString(); //根据计算口径定义会计截止月份
			break;
		}
		case ReserveConstants.FRE_Q:
		{
			if(month<=3)
			{
			    accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/03").toString(); //根据计算口径定义会计截止月份
			}
			else if(month<=6)
			{
			    accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/06").toString(); //根据计算口径定义会计截止月份
			}
			else if(month<=9)
			{
			    accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/09").toString(); //根据计算口径定义会计截止月份
			}
			else
			{
			    accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/12").toString();//根据计算口径定义会计截止月份
			}
			
			break;
		}
		case ReserveConstants.FRE_HY:
		{
			if(month<=6)
			{
				accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/06").toString();//根据计算口径定义会计截止月份
			}
			else
			{
				accountMonth = new StringBuffer().append(dateString.substring(0,4)).append("/12").toString();//根据计算口径定义会计截止月份
			}
			break;
		}
		case ReserveConstants.FRE_M:
		{
			accountMonth = date;//根据计算口径定义会计截止月份
			break;
		}
		default:
		{
            logger.info("计算口径有误!");
			throw new Exception("计算口径有误!");
		}
		}
		return accountMonth;
    }
	/**
     * 根据日期和计算口径获得会计月份，传入"yyyy/MM/dd"时以昨天为准
     * 
     * @param typeOfMonth date
     * @return String
     */
    public static String getAccountMonth(String typeOfMonth,int frequency) throws Exception{
        
        String sMonth = null;
        
        String today = StringFunction.getToday();
        
        String yesterday = getYesterday(today); 
        
        // The literal text yyyy/MM/dd asks for yesterday's period. Any other input is used only if
        // it is a valid date or month; otherwise the result is null.
        if("yyyy/MM/dd".equalsIgnoreCase(typeOfMonth)) {
          
            sMonth = returnAccountMonth(yesterday,frequency);
            
        }else if(checkDateFormat(typeOfMonth)) {
            sMonth = returnAccountMonth(typeOfMonth,frequency);
        }
        return sMonth;
    }
    /**
     * 以昨天为准获得会计月份
     * 
     * @param frequency
     * @return String
     */
     public static String getAccountMonth(int frequency) throws Exception {
         
         return getAccountMonth("yyyy/MM/dd",frequency);
     }
     
     /**
     * 日期校验，必须为yyyy/MM/dd或者yyyy/MM
     * 
     * @param date accountmonth
     * @return boolean
     */
    public static boolean checkDateFormat(String date) {
        // Null fails without logging.
        if(date == null)return false;
        boolean flag = false;
        int length = date.length();
        if(length == 7) {
            // A yyyy/MM month is checked as the first day of that month. The widened text stays
            // local to this method.
            date = new StringBuffer().append(date).append("/01").toString();
            length = 10;
        }
        if(length == 10) {
            String format = "yyyy/MM/dd";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // The text is valid only if formatting the parsed date back as yyyy/MM/dd reproduces
            // it exactly, so any text that changes in the round trip is rejected.
            if(date.equals(sdf.format(StringX.parseDate(date)))) {
                flag = true;
            } else {logger.error("日期格式错误");}
        } else {logger.error("会计月份格式错误，请重新输入会计时间。会计时间格式：yyyy/MM/dd或者yyyy/MM");}
        return flag;
    }
    
    /**
     *  根据当前日期，算出当前日期在计算口径中对应的某月的会计月份
     * 
     *  注：此处不在实现任何功能
     * 
     * @param accountMonth scope
     * @param frequency 
     * @return String
     */
     public static String getPerAccountMonth(String accountMonth, int frequency) {
         
         return null;
         
     }
     
    
     /**
     * 注:此处不再实现任何功能
     * 
     * @param accountMonth String
     * @param frequency frequency
     * @return String
     */
     public static String getPerAccountMonth(String accountMonth, String frequency) {
         return null;
     }
     /**
     * 根据某计算时间点和计算口径获得相应的上次计算点的会计月份
     * 
     * @param typeOfMonth accountMonth
     * @param frequency scope
     * @return String
     */
     public static String getLastAccountMonth(String typeOfMonth, int frequency) throws Exception{
         String sMonth = null;
         if(checkDateFormat(typeOfMonth)) {
             
             // Each frequency constant equals its period length in months (12, 6, 3, 1), so moving
             // back that many months lands in the previous period, whose closing month is
             // returned. For example, quarterly 2024/05 moves back three months to 2024/02 and
             // maps to 2024/03. FRE_D is 0 and ends in an exception.
             String month =  StringFunction.getRelativeAccountMonth(typeOfMonth,"month",-frequency);
             sMonth = returnAccountMonth(month,frequency);
             
         }
         return sMonth;
     }
     
     
     /**
     * 根据计算时间点和计算口径获得本期截止的会计月份
     * 
     * @param typeOfMonth accountMonth
     * @param frequency scope
     * @return String
     */
     public static String getFinishAccountMonth(String typeOfMonth, int frequency) throws Exception{
         String sMonth = null;
         if(checkDateFormat(typeOfMonth)) {
             // Unlike getAccountMonth, this method has no yesterday sentinel, and invalid input
             // gives null.
             sMonth = returnAccountMonth(typeOfMonth,frequency);
         }
         return sMonth;

     }
     
     
     /**
     * 精确到月度的两个时间之间的时间月份差 次数可能为负数，不加绝对值
     * 
     * @param fromAccountMonth accountmonth
     * @param toAccountMonth accountmonth
     * @return int
     */
    public static int getMonthDifference(String fromAccountMonth, String toAccountMonth) {
        
        return new DateRange(fromAccountMonth,toAccountMonth).intervalMonths(true);
        
    }
    
    
    
    public static int getDateDistance(String date1, String date2) {
    	return new DateRange(date1,date2).intervalDays();
    }
    
    public static int getDateDistance(Date date1, Date date2) {
    	return new DateRange(date1,date2).intervalDays();
    }
	 /**
	 * 获得昨天的日期
	 */
    public static String getYesterday(String date) throws Exception
    {
        String yesterday = null;
        if(checkDateFormat(date)) {
            // Invalid text yields null rather than an exception.
            yesterday = StringFunction.getRelativeDate(date,-1);
        }
        return yesterday;
    }
    
    /**
	 * 获得昨天的日期
	 */
    public static String getYesterday(Date date)
    {
        // The Date is first written as text with / separators before it is shifted.
        return StringFunction.getRelativeDate(StringFunction.date2String(date, "/"),-1);
    }
    
    /**
     * 精确到日期的返回具体日期相应月份的月底时间，如输入2000/08/15 则返回2000/08/31
     * 增加了对月份的判断
     * @param date
     * @return
     */
    
    public static String getMonthLastDay(String date) throws Exception
    {
        String lastDate = null;
        String month = "";
        String yearOfMonth = "";
        String lastDay = null;
        
        // Invalid input returns null. A yyyy/MM month is accepted, and its first seven characters
        // form the result prefix, so 2000/08 gives 2000/08/31.
        if(checkDateFormat(date)) {
        
	        if(date.length()<7) throw new Exception("日期长度不足7位");
	        
	        yearOfMonth = date.substring(0,4);
	        month = date.substring(5,7);
	        
	        
	        Calendar cl = Calendar.getInstance();    //取得当前日期
	        cl.set(Calendar.YEAR,Integer.parseInt(yearOfMonth));   //设定年
	        cl.set(Calendar.MONTH,Integer.parseInt(month)-1);   //设定月
	        // Setting the first day, adding a month and stepping back one day lands on the month's
	        // last day, so leap years come out right: 2024/02 gives 29 and 2023/02 gives 28.
	        cl.set(Calendar.DAY_OF_MONTH,1);    //设定日，即月份第一天
	        cl.add(Calendar.MONTH,1);   //当前月＋1
	        cl.add(Calendar.DAY_OF_MONTH, -1); //求出当月末的日期
	        lastDay = String.valueOf(cl.get(Calendar.DAY_OF_MONTH));
	        
	        // The last day is always between 28 and 31, so it needs no zero padding.
	        lastDate = new StringBuffer().append(date.substring(0,7)).append("/").append(lastDay).toString();
	        
        }
        
        return lastDate;
    
    }
}
