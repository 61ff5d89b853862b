package com.velvora.biz.formatdoc.model;

import javax.servlet.http.HttpServletRequest;

/**
 * 文档数据接口
 *
 *
 */
public interface IFormatDocData {
	
	/** 数据处理指令之：展示(从数据库读数) */
	public static final String FDDATA_DISPLAY = "1";
	
	/** 数据处理指令之：保存(向数据库写数) */
	public static final String FDDATA_SAVE = "2";
	
	/** 数据处理指令之：打印预览 */
	public static final String FDDATA_PREVIEW = "3";
	
	/** 数据处理指令之：导出PDF */
	public static final String FDDATA_EXPORT = "4";
	
	/** 数据处理指令之：自动保存(向数据库写数) */
	public static final String FDDATA_AUTOSAVE = "5";
	
	/** 数据处理指令之：重新从数据库获取数据 */
	public static final String FDDATA_REFRESH = "6";
		
	/** 数据处理指令之：评分(取空，先不处理) */
	public static final String FDDATA_SCORE = "7";
	
	/** 数据处理指令之：数据验证(取空，先不处理) */
	public static final String FDDATA_CHECK = "8";
	
	/** 数据处理指令之：保存评分 */
	public static final String FDDATA_SAVESCORE = "9";
	
	/** 获取配置文件对象 */
	public FormatDocConfig getConfig();
	
	/** 设置配置文件对象 */
	public void setConfig(FormatDocConfig config);
	
	/** 获取数据序列号(可以用于客户的业务流水号，也可以用于文档的序列号)*/
	public String getRecordSerialNo();
	
	/** 设置数据序列号(可以用于客户的业务流水号，也可以用于文档的序列号) */
	public void setRecordSerialNo(String SerialNo);
	
	/** 获取数据对象码 */
	public String getRecordObjectNo();
	
	/** 设置数据对象码 */
	public void setRecordObjectNo(String ObjectNo);
	
	/** 获取数据对象类型 */
	public String getRecordObjectType();
	
	/** 设置数据对象类型 */
	public void setRecordObjectType(String ObjectType);
	
	/** 设置数据存储序列号 <p>生成一份新文档时使用。</p> */
	public void setDataSerialNo(String DataSerialNo);
	
	/** 获取数据存储序列号 <p>读取一份已有文档数据时使用。</p> */
	public String getDataSerialNo();
	
	/** 获取数据内容长度 */
	public int getContentLength();
	
	/** 设置数据内容长度 */
	public void setContentLength(int contentLength);
	
	/** 获取文档编号 */
	public String getDocID();
	
	/** 设置文档编号 */
	public void setDocID(String docID);
	
	/** 获取节点编号 */
	public String getDirID();
	
	/** 设置节点编号 */
	public void setDirID(String dirID);
	
	/** 获取节点名称 */
	public String getDirName();
	
	/** 设置节点名称 */
	public void setDirName(String dirName);
	
	/** 获取模板名称 */
	public String getTemplateFileName();
	
	/** 设置模板名称 */
	public void setTemplateFileName(String templateFileName);
	
	/** 获取模板类名 */
	public String getTemplateClass();
	
	/** 设置模板类名 */
	public void setTemplateClass(String templateClass);
	
	/** 获取父节点编号 */
	public String getParentPackageName();
	
	/** 设置父节点编号 */
	public void setParentPackageName(String parentPackageName);
	
	/** 获取正则匹配规则值 */
	public String getTagRegex();
	
	/** 设置正则匹配规则值 */
	public void setTagRegex(String tagRegex);
	
	/** 获取担保合同号 */
	public String getGuarantyNo();
	
	/** 设置担保合同号 */
	public void setGuarantyNo(String guarantyNo);
	
	/** 获取用户编号 */
	public String getUserID();
	
	/** 设置用户编号 */
	public void setUserID(String userID);
	
	/** 获取组织编号 */
	public String getOrgID();
	
	/** 设置组织编号 */
	void setOrgID(String orgID);
	
	/** 获取录入日期 */
	public String getRecordInputDate();
	
	/** 设置录入日期 */
	public void setRecordInputDate(String inputDate);
	
	/** 获取更新日期 */
	public String getRecordUpdateDate();
	
	/** 设置更新日期 */
	public void setRecordUpdateDate(String updateDate);
	
	/** 获取生成文档日期 */
	public String getRecordSaveDate();
	
	/** 设置生成文档日期 */
	public void setRecordSaveDate(String saveDate);
	
	/** 设置双排双列对应关系 */
	public void setMultiInputs();
	
	/** 生成表单字段标签 */
	public void setFieldTitleMap();
	
	/** 数据对象初始化，根据 FormatDocConfig 对象中的 DocID(文档类型)、RecordSerialNo(文档序列号) 等信息，初始化文档数据对象。 */
	public boolean initObject();
	
	/** 只读数据初始化  --初始化业务数据Map,Map中的值全部放入到JspPageContext中*/
	public boolean initObjectForRead();
	
	/** 查询并填充用于编辑的表单对象，此方法完全根据 FormatDocConfig 对象中的 DocID（文档类型）、RecordSerialNo（文档序列号）等信息进行查询，
	 * 然后填充表单等文档对象，不使用浏览器传来的请求参数。
	 */
	public boolean initObjectForEdit();
	
	/** 根据请求字段${TITLE}_${TITLE}.xx，填充表单等文档关联对象。该方法主要用于将用户在页面上新输入的内容填入表单 
	 * @throws Exception */
	public boolean fillObject(HttpServletRequest request) throws Exception;
	
	/** 检查用户输入，返回验证过程信息(为空表示没有错误) */
	public String checkInput(HttpServletRequest request) throws Exception;
	
	/** 强制刷新文档所有的相关数据 */
	public boolean forceRefreshObject();
	
	/** 保存新建文档 */
	public boolean saveObject();
	
	/** 根据处理指令，对文档执行相关的操作。*/
	public String getHtml(String sMethod);
	
	/** 根据处理指令，对文档执行相关的操作。option参数供初始化ProduceTemplate实例时使用（例如其中可能包含一些计算表达式的数据点）。*/
	public String getHtml(String sMethod, String option);

}
