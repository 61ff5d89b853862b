/*
 * Abstract base for a template-driven document: it holds the document's identity and record
 * fields, fills subclass properties from HTTP request parameters, renders the template to HTML for
 * a given method code, and stores itself as XML either in a disk file or in a database row.
 * getHtml opens the template stream, lets FormatDocHelp replace every tag matching tagRegex, and
 * then replaceByMethod applies the display or preview conversions and the chart tags. The display
 * path also loads validation rules and saves the document. fillObject and checkInput share
 * multiInputList and sourceCharset to read multi-valued and re-encoded parameters. initObject and
 * forceRefreshObject call initObjectForRead and initObjectForEdit, which concrete subclasses must
 * provide.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.StringX;
import com.velvora.are.security.MessageDigest;
import com.velvora.are.sql.Connection;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.awe.Configure;
import com.velvora.awe.dw.ui.validator.server.ServerValidator;
import com.velvora.awe.ow.cache.ObjectWindowCache;
import com.velvora.awe.ui.validator.ValidateRule;
import com.velvora.awe.ui.validator.client.JQueryForm;
import com.velvora.awe.ui.validator.contextparser.DWContext;
import com.velvora.awe.ui.validator.datamodel.TagMap;
import com.velvora.biz.formatdoc.chart.ImgCreater;
import com.velvora.biz.formatdoc.model.watermark.DefaultWaterMark;
import com.velvora.biz.formatdoc.tagconvertor.DisplayInputConvertor;
import com.velvora.biz.formatdoc.tagconvertor.PreViewInputConvertor;
import com.velvora.biz.formatdoc.tagconvertor.PreViewTextareaConvertor;
import com.velvora.biz.formatdoc.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class FormatDocData implements IFormatDocData,Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built anew by getHtml(String, String) from the object-window cache; until then
	 * setValidateTagParams does nothing, and the display path reads its tag maps.
	 */
	private DWContext dwcontext;

	public FormatDocData() {
	}

	/**
	 * Transient, so it is not serialized; setModelInputStream opens it and getHtml closes it once
	 * the template has been replaced.
	 */
	protected transient InputStream modelInStream = null; // 模板文件流

	// 指定的配置参数
	protected FormatDocConfig config = null; // 配置参数列表

	protected String userID; // 用户标识
	protected String orgID; // 用户所属机构
	protected String watermark; 

	
	public FormatDocConfig getConfig() {return config;}
	public void setConfig(FormatDocConfig config) {this.config = config;}
	public String getUserID() {return userID;}
	public void setUserID(String userID) {this.userID = userID;}
	public String getOrgID() {return orgID;}
	public void setOrgID(String orgID) {this.orgID = orgID;}
	public String getWatermark() {return watermark;}
	public void setWatermark(String watermark) {this.watermark = watermark;}
	

	// 自动赋值的属性

	protected String recordSerialNo = ""; // 记录文件流水号
	protected String recordObjectNo = ""; // 文档关联主信息的主键
	protected String recordObjectType = ""; // 文档关联主信息的业务类型

	// 以下为文档业务基础信息，用于保存、读取、使用文档。可以在模板类中定义，也可以根据DocID在FORMATDOC表中取到值。
	protected String dataSerialNo = ""; // 文档流水号
	/**
	 * getHtml treats 0 as "no stored content" and returns an empty string; both save paths set it
	 * to the byte length of the serialized XML.
	 */
	protected int contentLength = 0; // 文档长度
	protected String docID = "";// 文档模板编号
	protected String dirID = ""; // 文档类型编号
	protected String dirName = "";// 文档类型名称
	protected String templateFileName = ""; // 模板路径
	protected String templateClass = ""; // 模板类
	protected String parentPackageName = "com.velvora."; // 父包名
	protected String recordInputDate; // 记录登记日期
	protected String recordUpdateDate; // 记录更新日期
	protected String recordSaveDate; // 记录保存日期
	protected String guarantyNo = "";
	/**
	 * Empty means parameter values are used as received; fillObject sets it from the CHARSET_CHECK
	 * parameter.
	 */
	protected String sourceCharset = ""; // 请求参数的源字符集

	public String getRecordSerialNo() {return recordSerialNo;}
	public void setRecordSerialNo(String recordSerialNo) {this.recordSerialNo = recordSerialNo;}
	public String getRecordObjectNo() {return recordObjectNo;}
	public void setRecordObjectNo(String recordObjectNo) {this.recordObjectNo = recordObjectNo;}
	public String getRecordObjectType() {return recordObjectType;}
	public void setRecordObjectType(String recordObjectType) {this.recordObjectType = recordObjectType;}
	public String getDataSerialNo() {return dataSerialNo;}
	public void setDataSerialNo(String dataSerialNo) {this.dataSerialNo = dataSerialNo;}
	public int getContentLength() {return contentLength;}
	public void setContentLength(int contentLength) {this.contentLength = contentLength;}
	public String getDocID() {return docID;}
	public void setDocID(String docID) {this.docID = docID;}
	public String getDirID() {return dirID;}
	public void setDirID(String dirID) {this.dirID = dirID;}
	public String getDirName() {return dirName;}
	public void setDirName(String dirName) {this.dirName = dirName;}
	public String getTemplateFileName() {return templateFileName;}
	public void setTemplateFileName(String templateFileName) {this.templateFileName = templateFileName;}
	public String getTemplateClass() {return templateClass;}
	public void setTemplateClass(String templateClass) {this.templateClass = templateClass;}
	public String getParentPackageName() {return parentPackageName;}
	public void setParentPackageName(String parentPackageName) {this.parentPackageName = parentPackageName;}
	public String getRecordInputDate() {return recordInputDate;}
	public void setRecordInputDate(String recordInputDate) {this.recordInputDate = recordInputDate;}
	public String getRecordUpdateDate() {return recordUpdateDate;}
	public void setRecordUpdateDate(String recordUpdateDate) {this.recordUpdateDate = recordUpdateDate;}
	public String getRecordSaveDate() {return recordSaveDate;}
	public void setRecordSaveDate(String recordSaveDate) {this.recordSaveDate = recordSaveDate;}
	public String getGuarantyNo() {return guarantyNo;}
	public void setGuarantyNo(String guarantyNo) {this.guarantyNo = guarantyNo;}
	

	/**
	 * Matches #{name}, where the first character of name is neither '#' nor '{' and the name runs
	 * to the first '}'; group 1 captures it, so "#{custName}" yields "custName" and "#{#x}" is not
	 * a tag.
	 */
	protected String tagRegex = "#\\{([^#\\{][^\\}]*)\\}";
	/**
	 * Names of parameters read as multi-valued (checkbox groups): their values are joined with
	 * commas, and they are always treated as update fields, even when the request leaves them out.
	 */
	protected ArrayList<String> multiInputList = new ArrayList<String>();
	/**
	 * Tag names whose chart images forceRefreshObject deletes; the base setChartTag adds nothing,
	 * so it stays empty unless a subclass fills it.
	 */
	protected ArrayList<String> chartList = new ArrayList<String>();
	/**
	 * Read by checkInput; the display branch of replaceByMethod replaces it with rules from
	 * FormatDocValidateRulesFactory.
	 */
	protected Vector<ValidateRule> validRules = new Vector<ValidateRule>(); 

	// getter
	public Vector<ValidateRule> getValidRules() {
		return validRules;
	}
	
	public String getTagRegex() {
		return tagRegex;
	}
	public void setTagRegex(String tagRegex) {
		this.tagRegex = tagRegex;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 方法：setMultiInput
	// 功能：对表单复选框默认值的设置
	// ////////////////////////////////////////////////////////////////////////////
	protected void setMultiInputs(String inputNames , boolean value) {
		// inputNames is comma-separated: true appends each name not already listed, and false
		// removes every listed name. For example, "a,b" with true on [b] gives [b,a]. A null or
		// empty argument changes nothing.
		if (inputNames != null && !inputNames.equals("")) {
			if (this.multiInputList == null)
				this.multiInputList = new ArrayList<String>();

			String[] inputNameArray = inputNames.split("\\,");
			if (value) {
				for (int i = 0; i < inputNameArray.length; i++) {
					if(!this.multiInputList.contains(inputNameArray[i]))
						this.multiInputList.add(inputNameArray[i]);
				}
			} else {
				// Walks from the end so that removing an element does not shift the indices still
				// to be visited.
				for(int i = this.multiInputList.size() - 1; i >= 0; i--) {
					if (CommonUtil.strInArr2(inputNameArray , this.multiInputList.get(i).toString()) > -1) {
						this.multiInputList.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Hook with an empty body; forceRefreshObject calls it before initObjectForRead so that
	 * chartList holds the existing tags.
	 */
	protected void setChartTag() {};
	
	public void setValidateTagParams(String tagName , Object paramValues) {
		if (this.dwcontext == null)
			return;
		
		TagMap.setTagParams(this.dwcontext.getTagMaps(), tagName , paramValues);
	}

	/**
	 * 设置fieldTitleMap
	 */
	protected Properties	fieldTitleMap;
	/**
	 * Rebuilds the map on every call, keyed by ENNAME with CNNAME as the value, from the rows for
	 * this docID and dirID. Rows with a null ENNAME are skipped and a null CNNAME is stored as "".
	 * A query failure is only logged and leaves the map empty.
	 */
	public void setFieldTitleMap() {
		fieldTitleMap = new Properties();

		try {
			List<BizObject> l = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_NAME_MAP",
					"docid=:docid and dirid=:dirid").setParameter("docid", this.getDocID())
					.setParameter("dirid", this.getDirID())
					.getResultList(false);
			if (l != null) {
				for (int i = 0; i < l.size(); i++) {
					BizObject bo = l.get(i);
					if (bo.getAttribute("ENNAME").getValue() != null) {
						String sCNName = "";
						if (bo.getAttribute("CNNAME").getValue() != null){
							sCNName = bo.getAttribute("CNNAME").getString();
						}
						fieldTitleMap.setProperty(bo.getAttribute("ENNAME").getString(), sCNName);
					}
				}
			}

		} catch (JBOException e) {
			ARE.getLog(this.getClass()).error("FORMATDOC_NAME_MAP记录获取失败：" + e.toString());
		}
	}

	/**
	 * 初始化 文档内容及模板文件路径
	 */
	public boolean initObject() {
		// && short-circuits, so initObjectForEdit runs only when initObjectForRead succeeds. A
		// blank watermark gets the DefaultWaterMark image even when initialization failed.
		boolean result = initObjectForRead() && initObjectForEdit();
		if (watermark == null || watermark.equals("")) {
			DefaultWaterMark wm = new DefaultWaterMark();
			watermark = wm.getImage(this);
		}
		return result;
	}

	/**
	 * Lists multi-input names first, then request parameter names without duplicates. A checkbox
	 * group with nothing ticked sends no parameter, so listing it here still lets fillObject set
	 * it to "".
	 */
	private String[] getUpdateFields(HttpServletRequest request) {
		ArrayList<String> list = new ArrayList<String>();
		if(multiInputList.size() > 0)
			list.addAll(multiInputList);
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String sParaName = (String) e.nextElement();
			if (!list.contains(sParaName))
				list.add(sParaName);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * 校验传过来的request中的参数
	 * 
	 * @param request
	 * @return 校验错误信息，无错误时为空串
	 */
	public String checkInput(HttpServletRequest request) throws Exception {
		// With no rules every request passes and the result is "".
		if (validRules == null || validRules.size() == 0)
			return "";
		StringBuffer sbResult = new StringBuffer();
		ServerValidator validator = new ServerValidator();
		validator.setRequest(request);

		for (int i = 0; i < validRules.size(); i++) {
			ValidateRule rule = validRules.get(i);
			String sParaName = rule.getControlto();
			// Validates the value after charset conversion and comma-joining, which is the same
			// value fillObject would store.
			String sValue = getRequestParamValue(request, sParaName);

			if (!validator.singleValidate(rule, sValue)) {
				// Each failure adds the parameter name, its rule message and a newline; trim drops
				// the final newline.
				sbResult.append(sParaName + rule.getErrmsg() + "\n");
			};
		}

		return sbResult.toString().trim();
	}
	
	/**
	 * Reads CharacterEncoding from the servlet context's configuration and falls back to UTF-8.
	 */
	private static String getTargetCharset(HttpServletRequest request) {
		Configure CurConfig = Configure.getInstance(request.getSession().getServletContext());
		return CurConfig.getConfigure("CharacterEncoding", "UTF-8");
	}	

	/**
	 * 处理传过来的request
	 * 
	 * @param request
	 * @throws Exception
	 */
	public boolean fillObject(HttpServletRequest request) throws Exception {
		/* 获取源request的字符集 */
		String charsetCheck = request.getParameter("CHARSET_CHECK");
		// Without CHARSET_CHECK, sourceCharset keeps its previous value, initially "".
		if(charsetCheck != null) 
			sourceCharset = getSourceCharset(charsetCheck, getTargetCharset(request));
		
		String[] aUpdateFields = getUpdateFields(request);
		for (int i = 0; i < aUpdateFields.length; i++) {
			String sParaName = aUpdateFields[i];
			if (sParaName.equals(""))
				continue;
			// Names equal to any field declared in FormatDocData, ignoring case, are skipped, so
			// request parameters can set only properties declared outside this class.
			if (isBaseField(sParaName))
				continue;
			String sValue = getRequestParamValue(request, sParaName);
			FormatDocHelp.setPropertyValue(this.getClass(), this, sParaName, sValue);
		}

		return true;
	}
	
	/**
	 * getDeclaredFields includes private and static fields of this class alone, so "DOCID" matches
	 * docID and "dwcontext" matches too, but fields declared in subclasses never match.
	 */
	private static boolean isBaseField(String name) {
		for (Field field : FormatDocData.class.getDeclaredFields()) {
			if (field.getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * For a multi-input name, every value is converted and joined, so ["1","3"] builds ",1,3" and
	 * substring(1) leaves "1,3". A missing parameter gives "" in both branches.
	 */
	private String getRequestParamValue(HttpServletRequest request, String paramName) {
		String charset = getTargetCharset(request);
		String sValue = "";
		if (multiInputList != null && multiInputList.contains(paramName)) {
			String[] aValue = request.getParameterValues(paramName);
			if (aValue != null && aValue.length > 0) {
				for (int i = 0; i < aValue.length; i++) {
					sValue += "," + convertParameterValue(aValue[i], charset);
				}
				sValue = sValue.substring(1);
			}
		} else {
			String paramValue = request.getParameter(paramName);
			if (paramValue != null) {
				sValue = convertParameterValue(paramValue, charset);
			}
		}
		return sValue;
	}

	/**
	 * The check parameter carries a known character. If it arrives intact, no conversion is needed
	 * and "" is returned. Otherwise its bytes are re-read as ISO-8859-1, then as GBK, each decoded
	 * in the target charset, and the first that restores the character is returned. "" means none
	 * did, or an encoding was unsupported.
	 */
	private static String getSourceCharset(String validValue, String targetCharset) {
		String expectValidValue = "安";
		if (expectValidValue.equals(validValue))
			return "";
		
		try {
			String[] sourceCharsets = new String[] { "ISO-8859-1", "GBK" }; 
			String newValidValue = "";
			for (int i = 0; i < sourceCharsets.length; i++) {
				newValidValue = new String(validValue.getBytes(sourceCharsets[i]), targetCharset);
				if (expectValidValue.equals(newValidValue)) {
					return sourceCharsets[i];
				}
			}
		} catch(UnsupportedEncodingException e) {
		}
		
		return "";
	}

	/**
	 * Re-decodes the value's bytes from sourceCharset into targetCharset. An empty sourceCharset
	 * or an unsupported encoding returns the value unchanged.
	 */
	private String convertParameterValue(String value, String targetCharset) {
		if(StringX.isEmpty(sourceCharset)) 
			return value;

		try {
			return new String(value.getBytes(sourceCharset), targetCharset);
		} catch (UnsupportedEncodingException e) {
		}

		return value;
	}	

	/**
	 * <strong>处理复选框</strong>
	 * 该方法设置复选框为同一个多选按钮，或同一个标签的多个按钮
	 * 
	 * 用法：
	 * setMultiInputs(input名称, boolean)
	 */
	public void setMultiInputs() {
		// The base version only traces; subclasses override it and call setMultiInputs(names,
		// value) to register checkbox groups.
		ARE.getLog(this.getClass()).trace("FormatDocData.setMultiInputs()");
	}

	public String getHtml(String sMethod) {
		ARE.getLog(this.getClass()).trace("FormatDocData.getHtml()");
		// Uses the charset from config, which must be set before this is called.
		return getHtml(sMethod, this.config.getCharset());
	}
	
	public void setModelInputStream () throws IOException {
		try {
			//通过ARE统一获取模板文件流
			ConfigurationSource cfs; 
	    	 // Looks the template up through ConfigurationSource by templateFileName; no source or
	    	 // no stream is treated as an error.
	    	 cfs = ConfigurationSource.findConfigurationSource(new String[]{templateFileName});
			 
	         modelInStream = cfs == null ? null : cfs.getInputStream();
	         
	         if (modelInStream == null) {
	        	 ARE.getLog(this.getClass()).error("read template error from "+templateFileName);
	        	 throw new IOException("read template error from "+templateFileName);
	         } else
	        	 ARE.getLog(this.getClass()).info("read template success from "+templateFileName);
		} catch (IOException e) {
			 // The IOException thrown above for a missing stream is caught here as well, so
			 // callers get this message with the original exception as the cause.
			 throw new IOException("没有找到模板文件" + templateFileName, e );
		}
	}

	public String getHtml(String sMethod, String charsetName) {
		ObjectWindowCache oc = ObjectWindowCache.getInstance();
		// The cache key is docID@dirID under "ERPT"; for example, docID "D01" and dirID "02" give
		// "D01@02".
		dwcontext = new DWContext(oc.getDWContextString("ERPT", this.docID + "@" + this.dirID), "ERPT", this.docID + "@" + this.dirID);
		ARE.getLog(this.getClass()).trace("FormatDocData.getHtml()");
		// 以下方法为常用的前台提交页面，不在此列表中的method请在继承类中理独理
		if (!sMethod.equals(FDDATA_DISPLAY)
				&& !sMethod.equals(FDDATA_EXPORT)
				&& !sMethod.equals(FDDATA_PREVIEW)
				&& !sMethod.equals(FDDATA_SCORE)
				&& !sMethod.equals(FDDATA_CHECK)
				&& !sMethod.equals(FDDATA_SAVESCORE))
			return "";

		// Method codes outside the six listed return "" before any template is read, and a
		// document with contentLength 0 also returns "".
		if (this.contentLength == 0)
			return "";
		
		try {
			// A template that cannot be loaded yields this error text in place of the HTML.
			this.setModelInputStream();
		} catch (IOException e) {
			ARE.getLog(this.getClass()).error("getHtml出错了：" + e.toString());
			return "getHtml出错了";
		}

		String sHtml = FormatDocHelp.replaceTemplate(modelInStream, charsetName, tagRegex, this);
		
		try {
			// The stream is closed only after replaceTemplate has consumed it; a failure to close
			// is only logged.
			modelInStream.close();
		} catch (IOException e) {
			ARE.getLog(this.getClass()).error("关闭模板文件流失败", e);
		}

		sHtml = replaceByMethod(sMethod, sHtml);
		return sHtml;
	}

	private String replaceByMethod(String sMethod , String sHtml) {
		// Display shows the edit-only blocks by emptying {ShowOnEdit}, loads the rules, saves the
		// document (the result is not checked), appends the client validator script bound to form
		// frmFDDataContent, and converts the inputs.
		if (sMethod.equals(FDDATA_DISPLAY)) {
			sHtml = sHtml.replaceAll("\\{ShowOnEdit\\}", "");
			// 读入所有校验规则
			validRules = new FormatDocValidateRulesFactory(docID, dirID, this.dwcontext).getValidateRules();
			saveObject();

			JQueryForm validCode = new JQueryForm(this.docID + "@" + this.dirID,this.dwcontext.getTagMaps());
			validCode.setColNameEx("\"");
			String sValidScript = "<script> _user_validator = "+ validCode.generate(config.getWebRootPath(), "frmFDDataContent", validRules)
					+ "</script>";
			sHtml += sValidScript;
			
			sHtml = new DisplayInputConvertor(this).convert(sHtml);

		} else if (sMethod.equals(FDDATA_PREVIEW)
				|| sMethod.equals(FDDATA_EXPORT)
				|| sMethod.equals(FDDATA_SCORE)
				|| sMethod.equals(FDDATA_CHECK)
				|| sMethod.equals(FDDATA_SAVESCORE)) {
			// Preview-type methods set {ShowOnEdit} to "none" so edit-only blocks stay hidden;
			// textareas are converted before inputs.
			sHtml = sHtml.replaceAll("\\{ShowOnEdit\\}", "none");
			sHtml = new PreViewTextareaConvertor(this).convert(sHtml);
			sHtml = new PreViewInputConvertor(this).convert(sHtml);
		}

		/* 处理 图像选择区域 */
		String sBasePath = config.getWorkDocSavePath();
		// Chart tags are resolved for every accepted method, using the work-document save path as
		// the base.
		sHtml = ImgCreater.parseAllChartTag(this.config.getHttpRootPath(), sBasePath, sHtml, this);
		
		return sHtml;
	}
	
	/**
	 *  根据dataSerialNo生成一个硬盘上的文件模拟数据库中的blob对象
	 */
	public boolean saveObjectToDisk(boolean saveFromUser) {
		try {
			// dataSerialNo needs at least eight characters. Its characters 1–4, 5–6 and 7–8 become
			// nested folders, so "ABCDEFGH01" is stored under htmldata/ABCD/EF/GH/ABCDEFGH01.htm.
			String sFolder = config.getWorkDocSavePath() + "/htmldata/" + dataSerialNo.substring(0, 4) + "/" +
				dataSerialNo.substring(4, 6) + "/"  + dataSerialNo.substring(6, 8);

			File folder = new File(sFolder);
			if (!folder.exists()) {
				// A failed mkdirs is only logged; opening the file then fails with
				// FileNotFoundException, which is caught below.
				if(!folder.mkdirs()) {
					ARE.getLog(this.getClass()).error("mkdirs[" + sFolder + "] failed");
				}
			}

			String sFile = sFolder + "/" + dataSerialNo + ".htm";
			ARE.getLog(this.getClass()).info(
					"FormatDocData.saveObject() : this.dataSerialNo=" + this.dataSerialNo
							+ ",this.ObjectNO=" + getRecordObjectNo()
							+ ",this.getRecordSerialNo()=" + getRecordSerialNo());

			try (final FileOutputStream writer = new FileOutputStream(sFile)) {
				// As in saveObjectToDB, a non-zero contentLength is serialized so that the stored
				// XML does not read as "no content"; the true length is set after serializing.
				this.setContentLength(1);
				String sObj = JavaXmlConvertor.java2xml(this);
				byte[] bytes = sObj.getBytes(config.getCharset());
				// The stored XML therefore records a length of 1, while the field and the database
				// column receive the real byte count.
				setContentLength(bytes.length);

				writer.write(bytes);
				writer.close();

				// Only a user save updates the row's ContentLength and saved flag; other saves
				// write just the file.
				if (saveFromUser) {
					String  updateSql = "update O set ContentLength=:ContentLength, saved='1' where serialno=:serialno";
					BizObjectQuery bq = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DATA", updateSql);
					bq.setParameter("ContentLength", this.contentLength)
							.setParameter("serialno", this.dataSerialNo);
					bq.executeUpdate();
					ARE.getLog(this.getClass()).info(updateSql + ",serialno=" + this.dataSerialNo);
				}
			}

			// Any of the caught exceptions is logged and the method returns false.
			return true;
		} catch (FileNotFoundException e) {
			ARE.getLog(this.getClass()).error("FormatDocData.saveObject() fail!" + e.toString());
		} catch (IOException e) {
			ARE.getLog(this.getClass()).error("FormatDocData.saveObject() fail!" + e.toString());
		} catch (JBOException e) {
			ARE.getLog(this.getClass()).error("FormatDocData.saveObject() fail!" + e.toString());
		}
		return false;
	}

	/**
	 *  保存至数据库中
	 */
	public boolean saveObjectToDB(boolean saveFromUser) {
		Connection conn = null;
		PreparedStatement pst = null;
		boolean saveResult = false;

		try {
			BizObjectManager bm = JBOFactory.getBizObjectManager("jbo.app.FORMATDOC_DATA");
			conn = ARE.getDBConnection(bm.getDatabase());
			// Auto-commit is off so that the update is committed explicitly and can be rolled back
			// on failure.
			conn.setAutoCommit(false);

			// The manager is cast to BizObjectTableMapper to get the physical table name for the
			// plain JDBC update.
			String sTable = ((BizObjectTableMapper)bm).getTable();
			String	updateSql = "update " + sTable + " set HtmlData=?,ContentLength=?,UpdateDate=? where serialno=?";
			// A user save additionally sets saved='1'.
			if (saveFromUser)
				updateSql = "update " + sTable + " set HtmlData=?,ContentLength=?,UpdateDate=?,saved='1' where serialno=?";

			this.setContentLength(1);
			String sObj = JavaXmlConvertor.java2xml(this);
			byte[] bytes = sObj.getBytes(config.getCharset());
			this.setContentLength(bytes.length);

			// UpdateDate is today's date formatted by DateX.
			String today = DateX.format(new Date());
			pst = conn.prepareStatement(updateSql);
			// Stores the XML bytes, encoded in the config charset, as the binary HtmlData column.
			pst.setBinaryStream(1, new ByteArrayInputStream(bytes, 0, bytes.length), bytes.length);
			pst.setInt(2, bytes.length);
			pst.setString(3, today);
			pst.setString(4, this.dataSerialNo);
			pst.executeUpdate();
			conn.commit();
			ARE.getLog(this.getClass()).info(updateSql + ",{ContentLength="+bytes.length+",UpdateDate="+today+",serialno=" + this.dataSerialNo + "}");

			ARE.getLog(this.getClass()).info("FormatDocData.saveObject() success:this.dataSerialNo=" + this.dataSerialNo
							+ ",this.ObjectNO=" + getRecordObjectNo()
							+ ",this.getRecordSerialNo()=" + getRecordSerialNo());
			saveResult = true;
			return true;

		} catch (Exception ex) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e) {
				ARE.getLog(this.getClass()).error(e);
			}
			ARE.getLog(this.getClass()).error(
					"FormatDocData.saveObject() fail: dataSerialNo=" + this.dataSerialNo
							+ ",ObjectNO=" + getRecordObjectNo()
							+ ",RecordSerialNo=" + getRecordSerialNo());
		} finally {
			try {
				if (pst != null)
					pst.close();
				if (conn != null)
					conn.close();
			} catch (SQLException ex) {
				ARE.getLog(this.getClass()).error(ex);
				// A return in finally overrides the earlier return true, so a failure while
				// closing makes the method return false even after a commit.
				return false;
			}
		}
		return saveResult;
	}

	/**
	 *  按配置的保存方式保存文档
	 */
	public boolean saveObject() {
		return saveObject(false);
	}
	
	/**
	 *  按配置的保存方式（disk或数据库）保存文档
	 */
	public boolean saveObject(boolean saveFromUser) {
		try {
			boolean saveResult = false;
			// Only saveMode "disk", ignoring case, writes to a file; any other value, null
			// included, goes to the database.
			if ("disk".equalsIgnoreCase(this.config.getSaveMode())) {
				saveResult = saveObjectToDisk(saveFromUser);
			} else {
				saveResult = saveObjectToDB(saveFromUser);
			}
			return saveResult;
		} catch (Exception e) {
			// Also catches runtime exceptions from the save paths, such as one from a dataSerialNo
			// shorter than eight characters.
			ARE.getLog(this.getClass()).error(this.getClass().getName() + " saveObject error!", e);
			return false;
		}
	}
	
	/**
	 * 重置所有需要刷新的对象
	 */
	public boolean forceRefreshObject() {
		ARE.getLog(this.getClass()).trace(
				"FormatDocData.forceRefreshObject()");
		// 在initObjectForRead前执行setChartTag()方法，用chartList记录已有标签
		setChartTag();

		boolean bReturn = false;
		bReturn = this.initObjectForRead();

		String sBasePath = config.getWorkDocSavePath();
		// Charts live under workDocSavePath/picture/docID/dirID/objectType/ plus the first six
		// characters of recordObjectNo, which must therefore be at least six long; this line is
		// not inside the try.
		sBasePath += "/picture/" + this.getDocID() + "/" + this.getDirID();
		sBasePath += "/" + this.getRecordObjectType();
		sBasePath += "/" + this.getRecordObjectNo().substring(0, 6);

		// 删除已有标签对应的图表文件
		if (chartList != null) {
			for (int i = 0; i < chartList.size(); i++) {
				try {
					// Each chart file name is the upper-case hex MD5 of ".@" + recordObjectNo +
					// "_" + tag, with the .jpg extension.
					String chartPath = sBasePath
							+ "/"
							+ MessageDigest.getDigestAsUpperHexString("MD5", ".@"
									+ this.getRecordObjectNo() + "_"
									+ chartList.get(i)) + ".jpg";
					File file = new File(chartPath);
					if (file.exists()) {
						if(!file.delete())
							ARE.getLog(this.getClass()).error("file delete[" + chartPath + "] failed");
					}
				} catch (Exception e) {
					// Errors are logged at debug level and the loop moves on to the next tag.
					ARE.getLog(this.getClass()).debug(e);
				}
			}
		}

		// The document is saved only if re-reading succeeded; the result then reflects the save.
		if (bReturn) {
			bReturn = this.saveObject();
		}
		return bReturn;
	}

}
