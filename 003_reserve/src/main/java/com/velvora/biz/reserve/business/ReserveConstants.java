package com.velvora.biz.reserve.business;

/**
 *         常量管理类
 * 
 */
public class ReserveConstants 
{
 
// 基准日的获取模式
	public static final String RESERVE_FRE_FIX  = "10"; //固定日期减值数据的获取模式 

    /**
     * getBaseDate accepts only RESERVE_FRE_FIX and RESERVE_FRE_RAD; any other model throws.
     */
    public static final String RESERVE_FRE_RAD  = "20"; //实时日期减值比率的获取模式
     
 // 减值计提口径

	public static final int FRE_Y = 12; //每年计提减值 FRE_Y ---> frequency_年

	public static final int FRE_HY = 6; //半年计提减值 FRE_HY ---> frequency_半年

	public static final int FRE_Q = 3; //每季计提减值 FRE_Q ---> frequency_季

	public static final int FRE_M = 1; //每月计提减值 FRE_M ---> frequency_月

	/**
	 * 0 marks daily scope; the account-month helpers reject it.
	 */
	public static final int FRE_D = 0; //每日计提减值 FRE_D ---> frequency_日


//程序执行连个标志：0表示失败 1表示成功

	public static final int ES_SUCCESSFUL = 1;

	public static final int ES_FAILED = 0;

//**************数据初值** //
    
//业务分类标志
    
    public static final String CUST_TYPE_ENT = "01"; //公司类
    
    public static final String CUST_TYPE_IND = "03"; //自然人

    
// 违约天数
   
    public static final String RESERVE_NOT_OVERDAYS = "0"; //正常
    
    /**
     * Only getOverDueSign assigns these codes, using inclusive upper bounds: 30 days gives "10"
     * and 31 gives "20".
     */
    public static final String RESERVE_OVERDAYS_30 = "10"; //大于零，小于30天 
    
    public static final String RESERVE_OVERDAYS_90 = "20"; //大于30天，小于90天

    public static final String RESERVE_OVERDAYS_180 = "30"; //大于90天，小于180天
    
    public static final String RESERVE_OVERDAYS_360 = "40"; //大于180天，小于360天
    
    /**
     * getOverDueSign never produces this code; every count above 360 maps to
     * RESERVE_OVERDAYS_MORE.
     */
    public static final String RESERVE_OVERDAYS_MORETHAN360= "50"; //大于360天,小于720天
    
    public static final String RESERVE_OVERDAYS_MORE = "60"; //大于720   

//是否达到金融控制部的限额

    
    public static final String RESERVE_IS_MAXTOTAL = "1"; //达到该限额

    public static final String RESERVE_NOT_MAXTOTAL = "2"; //没有达到该限额
    
//是否曾经减值
    
    public static final String RESERVE_IS_EVERDEVALUE = "1"; //曾经减值
    
    public static final String RESERVE_NOT_EVERDEVALUE = "2"; //未曾经减值

//减值准备提取方法

    
    public static final String RESERVE_COMP = "10"; //组合减值计提
    
    public static final String RESERVE_SINGLE= "20"; //单个减值计提
    
//////////////////////五级分类的几个分类结果/////////////
     
	public static final String CLASSIFY_RESULT_01 = "01";
 	
    public static final String CLASSIFY_RESULT_02 = "02";
    
    public static final String CLASSIFY_RESULT_03 = "03";
   
    public static final String CLASSIFY_RESULT_04 = "04";
    
    public static final String CLASSIFY_RESULT_05 = "05";
    
//////////////////////报价编码信息
	public static final String RATE_Y = "年";
 	
	public static final String RATE_M = "月";
    
    public static final String RATE_D = "日";
    
    
}
