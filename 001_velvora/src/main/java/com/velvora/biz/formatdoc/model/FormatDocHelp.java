/*
 * Helpers that load format-document data objects and fill HTML templates from them by reflection.
 * getFDDataObject resolves a data row's record, definition and package name to a template class,
 * then either builds and saves a fresh instance or hands off to getExistedFDDataObject, which
 * deserializes stored XML from a dated disk folder or a database column. replaceTemplate maps
 * field titles to field names, expands Loop blocks (replaceLoopTemplate, replaceSubTemplate,
 * secondLoop, replaceFinalTemplate), then substitutes the remaining tags with HTML-escaped getter
 * results. The class holds no state; the rest are small lookup, stream, file-name and HTML
 * helpers.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.lang.StringX;
import com.velvora.are.sql.Connection;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.awe.RuntimeContext;
import com.velvora.biz.formatdoc.model.score.DefaultScoreHandler;
import com.velvora.biz.formatdoc.model.score.ScoreHandler;
import com.velvora.context.ASUser;
import com.velvora.dict.als.cache.NameCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FormatDocHelp {
	/**
	 * Climbs the organisation tree through RelativeOrgID while the current org's OrgLevel is above
	 * 3, re-reading the level of each new org. Example: level 5 org, parent level 4, grandparent
	 * level 3 returns the grandparent. A level that is not an integer string makes parseInt throw
	 * to the caller.
	 */
	public static String getBranchOrgID(String sOrgID) throws Exception {
		String sUpperOrgID = sOrgID;
		for (int iLevel = Integer.parseInt(NameCache.getName("jbo.awe.ORG_INFO", "OrgLevel", "OrgID", sOrgID)); iLevel > 3; 
				 iLevel = Integer.parseInt(NameCache.getName("jbo.awe.ORG_INFO", "OrgLevel","OrgID", sOrgID))) {
			sUpperOrgID = NameCache.getName("jbo.awe.ORG_INFO","RelativeOrgID", "OrgID", sOrgID);
			// With no parent recorded, the climb stops and the current org is returned.
			if (sUpperOrgID == null) {
				break;
			}
			// An org listed as its own parent would loop forever, so the climb stops there.
			if (sUpperOrgID.equals(sOrgID)) {
				break;
			}
			sOrgID = sUpperOrgID;
		}
		return sOrgID;
	}

	/**
	 * Only method inputs "1" and "2" produce a control; any other value returns the content
	 * unchanged. sMethodInput and sStyle must not be null, since equals is called on them.
	 * sControlName is inserted as raw attribute text.
	 */
	public String myOutPut(String sStyle, String sMethodInput,
			String sControlName, String sContent) {
		if (!sMethodInput.equals("1") && !sMethodInput.equals("2"))
			return sContent;
		if (sStyle.equals("1")) {
			return "<textarea " + sControlName + ">" + escapeHtml(sContent) + "</textarea>";
		}

		// The value attribute is single-quoted, so escapeHtml's conversion of ' to &#39; keeps
		// content from ending the attribute.
		return "<input type=text " + sControlName + " value='" + escapeHtml(sContent)
				+ "' >";
	}

	/**
	 * "&" is replaced first so the ampersands in the entities added afterwards are not escaped
	 * again. Example: "<a&b>" becomes "&lt;a&amp;b&gt;".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Linear search over rows of the form {name, value}; the first matching row wins and "" is
	 * returned when none matches. Each row needs a non-null first element and at least two
	 * elements.
	 */
	public String getUnitData(String unitname, String[][] data) {
		for (int i = 0; i < data.length; i++)
			if (data[i][0].equals(unitname))
				return data[i][1];

		return "";
	}

	/**
	 * Reads the stream to its end in 10 KB chunks. A null stream yields an empty array, and the
	 * stream is not closed here, so the caller keeps that duty.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		if (is == null) {
			return new byte[0];
		}

		// 获取数据
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[10240];
		int b = is.read(buffer);
		// read returns -1 only at end of stream; any non-negative count is copied as-is.
		while (b > -1) {
			baos.write(buffer, 0, b);
			b = is.read(buffer);
		}

		return baos.toByteArray();
	}

	/**
	 * Only "1" makes the tips visible; every other value hides them. A null argument throws.
	 */
	public String myShowTips(String sMethodInput) {
		if (sMethodInput.equals("1")) {
			return " style='display:block' ";
		}

		return " style='display:none' ";
	}

	/**
	 * With no separator the input is returned as is; a trailing separator gives "". Example:
	 * "x/y/z/u.html" gives "u.html".
	 */
	public static String getFileName(String sSrc) {
		int i = 0;

		// The forward slash is checked first, so
		// "a\\b/c.html" gives "c.html".
		i = sSrc.lastIndexOf('/');
		if (i != -1) {
			return sSrc.substring(i + 1, sSrc.length());
		}
		i = sSrc.lastIndexOf('\\');
		if (i != -1) {
			return sSrc.substring(i + 1, sSrc.length());
		}
		return sSrc;
	}

	/**
	 * Returns the text after the last dot, but only when that dot is past index 0. Examples:
	 * "a.b.htm" gives "htm"; ".htaccess" and "readme" give ""; "a." gives "".
	 */
	public static String getFileExt(String sSrc) {
		String s1 = "";
		int i = 0;
		int j = 0;

		if (sSrc == null)
			return null;

		// With no dot, lastIndexOf is -1, so i becomes 0 and s1 holds the whole string, but the
		// check below returns "" instead.
		i = sSrc.lastIndexOf('.') + 1;
		j = sSrc.length();
		
		s1 = sSrc.substring(i, j);
		if (sSrc.lastIndexOf('.') > 0)
			return s1;
		
		return "";
	}
	
	/**
	 * 根据DataSerialNo（格式化文档数据的主键）获取智能评分实现类
	 * @param sDataSerialNo 格式化文档数据流水号
	 * @return 评分处理类，未配置时为默认实现
	 * @throws Exception 查询或实例化失败时
	 */
	public static ScoreHandler getScoreHandler(String sDataSerialNo) throws Exception{
		// The query joins the data row (alias o) to its catalog entry by DOCID and reads the
		// catalog's SCOREHANDLER class name. A missing row or a blank name falls back to
		// DefaultScoreHandler.
		BizObject obj=JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DATA", "select c.SCOREHANDLER from jbo.app.FORMATDOC_CATALOG c,o where o.docid=c.docid and o.serialno=:DataSerialNo").setParameter("DataSerialNo", sDataSerialNo).getSingleResult(false);
		if(obj!=null&&(!StringX.isEmpty(obj.getString("SCOREHANDLER")))){
			// The named class needs an accessible no-argument constructor and must implement
			// ScoreHandler, or instantiation or the cast throws to the caller.
			return (ScoreHandler) Class.forName(obj.getString("SCOREHANDLER")).newInstance();
		}else{
			return new DefaultScoreHandler();
		}
	}
	
	/**
	 * Looks the template up as a configuration source and reads it as UTF-8. When no source is
	 * found, a fixed message string is returned in place of HTML. Other IOExceptions propagate to
	 * the caller.
	 */
	public static String getHtmlString(String sHtmlFileName) throws IOException {

		StringBuilder builder = new StringBuilder();
		
		ConfigurationSource cfs = ConfigurationSource.findConfigurationSource(
				new String[] { sHtmlFileName } 
				);
		if (cfs != null) {
			try (InputStream is = cfs.getInputStream();
					InputStreamReader reader  = new InputStreamReader(is,"UTF-8");
					BufferedReader bfReader = new BufferedReader(reader)){
				String tmpContent = null;
				while ((tmpContent = bfReader.readLine()) != null) {
					// readLine drops line terminators and none are added back, so lines run
					// together: "<b>" then "x" becomes "<b>x".
					builder.append(tmpContent);
				}
			} catch (UnsupportedEncodingException e) {
				// After this is logged, whatever was read so far is returned, which here is empty.
				ARE.getLog(FormatDocHelp.class).error("getHtmlString Unsupported Encoding!",e);
			}
		} else {
			return  "找不到模板文件";
		}
		
		return builder.toString();

	}

	private static String getHtmlString(String sFileName, String charset) {
		return getHtmlString(new File(sFileName), charset);
	}

	/**
	 * Unlike the configuration-source overload, this appends "\n" after every line and returns
	 * null on a missing file or any IOException. An unknown charset name raises
	 * UnsupportedEncodingException, an IOException, so it also yields null.
	 */
	public static String getHtmlString(File file, String charset) {
		try (FileInputStream fis = new FileInputStream(file);
				InputStreamReader fr = new InputStreamReader(fis, charset);
				BufferedReader br = new BufferedReader(fr)	
				) {
			StringBuffer sf = new StringBuffer();

			// Lines are read only while the reader reports it is ready.
			while (br.ready()) {
				sf.append(br.readLine()+"\n");
			}

			return sf.toString();
		} catch (FileNotFoundException ee) {
			ARE.getLog(FormatDocHelp.class).error("getHtmlString File Not Found!", ee);
		} catch (IOException eee) {
			ARE.getLog(FormatDocHelp.class).error("getHtmlString IOException!", eee);
		}
		
		return null;
	}

	/**
	 * Loads a saved data object of class objectClass. Any failure inside is logged and returns
	 * null, so callers see null rather than an exception.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static IFormatDocData getExistedFDDataObject(String sDataSerialNo, int iContentLength, Class objectClass, FormatDocConfig config) {
		ARE.getLog(FormatDocHelp.class).trace("FormatDocHelp.getObject(" + sDataSerialNo + "," + iContentLength + ")");

		// Only a length of exactly 0 short-circuits; getFDDataObject calls this only with lengths
		// above 0.
		if (iContentLength == 0) {
			return null;
		}
		Connection conn = null;
		PreparedStatement pst_select = null;
		ResultSet rs = null;

		IFormatDocData objOne = null;
		try {

			if ("disk".equalsIgnoreCase(config.getSaveMode())) {
				// The folder comes from the serial number's first four characters, then the next
				// two, then the next two. Example: serial "ABCDEFGH12" reads
				// <root>/htmldata/ABCD/EF/GH/ABCDEFGH12.htm. A serial shorter than 8 characters
				// throws here and ends in the catch below.
				String sFolder = config.getWorkDocSavePath()+"/htmldata/"
						+ sDataSerialNo.substring(0, 4) + "/"
						+ sDataSerialNo.substring(4, 6) + "/"
						+ sDataSerialNo.substring(6, 8);
				String sFile = sFolder + "/" + sDataSerialNo + ".htm";
				
				
				objOne = (IFormatDocData) JavaXmlConvertor.xml2java(getHtmlString(sFile, config.getCharset()),objectClass);
				if (objOne == null) {
					ARE.getLog(FormatDocHelp.class).debug("未找到HtmlData文件,serialno =" + sDataSerialNo);
				}
			} else {
				// The table name comes from the JBO mapping rather than being written out, so the
				// raw SQL follows whatever table FORMATDOC_DATA maps to.
				BizObjectManager bm = JBOFactory
						.getBizObjectManager("jbo.app.FORMATDOC_DATA");
				// 获得实体对应的表名
				String sTable = ((BizObjectTableMapper) bm).getTable();
				// 查询Html数据 sql
				String selectSql = "select HtmlData from " + sTable
						+ " where serialno=?";
				conn = ARE.getDBConnection(bm.getDatabase());
				pst_select = conn.prepareStatement(selectSql);
				pst_select.setString(1, sDataSerialNo);

				rs = pst_select.executeQuery();

				// If no row matches, the empty array is decoded to an empty string and passed to
				// the deserializer.
				byte[] bHtmlData = new byte[0];
				if(rs.next()) {
					try (InputStream inStream =  rs.getBinaryStream("HtmlData")) {
						bHtmlData=getBytes(inStream);
					}
				}
				rs.close();
				pst_select.close();

				// Any failure here, including the null check just below, is rethrown with one
				// deserialization message, which the outer catch then logs.
				try{	
					objOne = (IFormatDocData)JavaXmlConvertor.xml2java(new String(bHtmlData, config.getCharset()),objectClass);
					if (objOne == null) {
						throw new Exception("字段HtmlData无数据,serialno =" + sDataSerialNo);
					}
				}catch(Exception ex){
					throw new Exception("字段HtmlData不是有效值，xml反序列化失败,serialno =" + sDataSerialNo);
				}
			}

			// Both load paths end here, so a stored object gets its config, multi-inputs and title
			// map set the same way a newly built one does in getFDDataObject.
			if (objOne != null) {
				objOne.setConfig(config);

				objOne.setMultiInputs();
				objOne.setFieldTitleMap();

			}
		} catch (Exception e1) {
			ARE.getLog(FormatDocHelp.class).error("FormatDocHelp.getExistedFDDataObject error!", e1);
			objOne = null;
		} finally {

			// The connection is opened only in database mode, so in disk mode it is still null
			// here.
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException e) {
					ARE.getLog(FormatDocHelp.class).error("Connection close error!",e);
				}
			}
		}

		return objOne;
	}

	/**
	 * Passes an empty user id, which is used only in the not-found log message.
	 */
	public static IFormatDocData getFDDataObject(String dataSerialNo, String parentPackageName, FormatDocConfig config) {
		return getFDDataObject(dataSerialNo, "", parentPackageName, config);
	}

	/**
	 * Reads the data row, then its record row through RELATIVESERIALNO, then the definition by
	 * DOCID and DIRID to find the template file and class package. A stored length above 0 loads
	 * the saved object; otherwise a new instance is filled, initialised and saved. Every exception
	 * is logged and null is returned.
	 */
	public static IFormatDocData getFDDataObject(String dataSerialNo, String curUserId, String parentPackageName, FormatDocConfig config) {
		try {

			BizObject bo = JBOFactory.createBizObjectQuery(
					"jbo.app.FORMATDOC_DATA", "SERIALNO=:SERIALNO")
					.setParameter("SERIALNO", dataSerialNo)
					.getSingleResult(false);

			if (bo == null) {
				ARE.getLog(FormatDocHelp.class).error("cannot find data for userid:" + curUserId + " and SERIALNO:" + dataSerialNo);
				return null;
			}

			int iContentLength = bo.getInt("CONTENTLENGTH");
			String sDocID = bo.getAttribute("DOCID").getString();
			String sDirID = bo.getAttribute("DIRID").getString();
			String sDirName = bo.getAttribute("DIRNAME").getString();
			String sRecordSerialNo = bo.getAttribute("RELATIVESERIALNO").getString();

			// The GUARANTYNO attribute may not exist on the object, in which case "" is used.
			String sGuarantyNo = (bo.getAttribute("GUARANTYNO") == null) ? ""
					: bo.getAttribute("GUARANTYNO").getString();

			// bo is reused for the record row. A missing record makes the next getAttribute call
			// throw, which ends in the outer catch and a null result.
			bo = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_RECORD",
					"SERIALNO=:SERIALNO").setParameter("SERIALNO",
					sRecordSerialNo).getSingleResult(false);

			String sRecordObjectType = bo.getAttribute("OBJECTTYPE").getString();
			String sRecordObjectNo = bo.getAttribute("OBJECTNO").getString();

			String sRecordInputDate = bo.getAttribute("INPUTDATE").getString();
			String sRecordUpdateDate = bo.getAttribute("UPDATEDATE")
					.getString();
			String sRecordSaveDate = bo.getAttribute("SAVEDATE").getString();

			String sUserID = bo.getAttribute("USERID").getString();
			String sOrgID = bo.getAttribute("ORGID").getString();

			bo = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DEF",
					"DOCID=:DOCID and DIRID=:DIRID").setParameter("DOCID",
					sDocID).setParameter("DIRID", sDirID).getSingleResult(false);

			String sTemplateFileName = bo.getAttribute("HTMLFILENAME").getString().trim();
			
			//查询目录定义中的模板包信息
			int iPackageName=bo.indexOfAttribute("DEFAULTMODELPACKAGENAME");
			// The package name is chosen in order: the definition's DEFAULTMODELPACKAGENAME if
			// present and non-blank, else the catalog's, else the caller's argument.
			// indexOfAttribute returns -1 when the column is absent.
			if ((iPackageName > -1)&&(bo.getAttribute(iPackageName).getValue() != null)&&(bo.getAttribute(iPackageName).getString().trim().length() >0) ) {
				//取目录中的
				parentPackageName = bo.getString(iPackageName);
				
			}else{	
				bo = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_CATALOG",
						"DOCID=:DOCID").setParameter("DOCID",
								sDocID).getSingleResult(false);
				iPackageName=bo.indexOfAttribute("DEFAULTMODELPACKAGENAME");
				if ((iPackageName > -1)&&(bo.getAttribute(iPackageName).getValue() != null)&&(bo.getAttribute(iPackageName).getString().trim().length() >0) ) {
					//取编目中的
					parentPackageName = bo.getString(iPackageName);
					
				}
			}
			// If no level supplies a name and the argument is null, concatenation below yields
			// "null.<class>", and the class lookup fails.
			if (parentPackageName!=null){
				parentPackageName = parentPackageName.trim();
			}
			
			// 如果有路径x/y/z/u.html
			String sTemplateClassName = getFileName(sTemplateFileName);

			// The class name is cut at the first dot, and only if that dot is past index 0.
			// Example: "Report.v2.html" gives "Report", while ".html" is kept whole.
			if (sTemplateClassName.indexOf('.') > 0) {
				sTemplateClassName = sTemplateClassName.substring(0,
						sTemplateClassName.indexOf('.'));
			}

			String sTemplateFullClass = parentPackageName + "."
					+ sTemplateClassName;
			Class<?> classOne = null;
			try {
				// Any lookup failure is rethrown with the full class name so the log shows what
				// was searched for.
				classOne = Class.forName(sTemplateFullClass);
			} catch (Exception e) {
				throw new Exception("无法找到格式化模板类" + sTemplateFullClass);
			}

			if (iContentLength > 0) {
				return getExistedFDDataObject(dataSerialNo, iContentLength, classOne, config);
			} else {

				IFormatDocData objOne = null;

				// The template class needs an accessible no-argument constructor and must
				// implement IFormatDocData.
				objOne = (IFormatDocData) classOne.newInstance();
				objOne.setConfig(config);

				objOne.setRecordSerialNo(sRecordSerialNo);
				objOne.setRecordObjectType(sRecordObjectType);
				objOne.setRecordObjectNo(sRecordObjectNo);
				objOne.setDataSerialNo(dataSerialNo);
				objOne.setContentLength(iContentLength);
				objOne.setRecordInputDate(sRecordInputDate);
				objOne.setRecordUpdateDate(sRecordUpdateDate);
				objOne.setRecordSaveDate(sRecordSaveDate);

				objOne.setDocID(sDocID);
				objOne.setDirID(sDirID);

				objOne.setUserID(sUserID);
				objOne.setOrgID(sOrgID);

				objOne.setDirName(sDirName);
				objOne.setGuarantyNo(sGuarantyNo);
				objOne.setTemplateFileName(sTemplateFileName);

				objOne.setParentPackageName(parentPackageName);

				// All identifying fields and the package name are set before these calls, and
				// initObject and saveObject run last, so both see a fully populated object.
				objOne.setMultiInputs();
				objOne.setFieldTitleMap();

				objOne.initObject();
				objOne.saveObject();

				return objOne;
			}

		} catch (Exception e) {
			ARE.getLog(FormatDocHelp.class).error("getFDDataObject error!",e);
		}

		return null;

	}

	/**
	 * A dotted name walks a getter chain at array index 0; a plain name calls "get" plus the
	 * capitalised name, so "customerName" calls getCustomerName(). A null result becomes "", so
	 * null means the lookup failed. An empty name throws StringIndexOutOfBoundsException, which is
	 * not caught here.
	 */
	public static Object getPropertyValue(@SuppressWarnings("rawtypes") Class classOne, Object objOne, String sProperty) {
		// 如果是 #{jbo.edoc.EDOC_PAPERORDER_INFO.PaperName}  形式
		if (sProperty.indexOf(".") > -1) {
			return getPropertyValue(classOne, objOne, sProperty.split("\\."));
			
		} else {
			try {
				// 组织出get方法 如getCustomerName
				String m = "get" + sProperty.substring(0, 1).toUpperCase() + sProperty.substring(1);
				// 根据方法名 获取其method
				@SuppressWarnings("unchecked")
				Method method = classOne.getMethod(m);
				// 根据反射调用method对应的方法
				Object result = method.invoke(objOne);
				if (result == null) {
					result = "";
				}
				return result;
			} catch (NoSuchMethodException | SecurityException
					| IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				ARE.getLog(FormatDocHelp.class).warn("getPropertyValue error!"+e.toString());
			} 
		}
		return null;
	}

	/**
	 * Returns true for the four skipped names and on a successful setter call, and false when
	 * reflection fails. Setters must take exactly one String parameter.
	 */
	public static boolean setPropertyValue(@SuppressWarnings("rawtypes") Class classOne, Object objOne,
			String sProperty, String propertyValue) {
		// 忽略此处理的＃{字段名}
		if("Rand".equals(sProperty)||"Method".equals(sProperty)||"CompClientID".equals(sProperty)||"CHARSET_CHECK".equals(sProperty)){
			return true;
		}else if (sProperty.indexOf(".") > -1){
			return setPropertyValue(classOne, objOne, sProperty.split("\\."),
					propertyValue);
		} else {
			try {
					String sMethodName = "set"
							+ sProperty.substring(0, 1).toUpperCase()
							+ sProperty.substring(1);
			
					@SuppressWarnings("unchecked")
					Method method = classOne.getMethod(sMethodName,
							new Class[] { String.class });
					method.invoke(objOne, new Object[] { propertyValue });
					return true;
			} catch (NoSuchMethodException | SecurityException
					| IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				ARE.getLog(FormatDocHelp.class).warn("setPropertyValue error!"+e.toString());
				
			}
		}
		return false;
	}

	// 对象链调用 set方法
	@SuppressWarnings("rawtypes")
	private static boolean setPropertyValue(Class classOne, Object objOne,
			String[] aProperty, String propertyValue) {
		if (aProperty == null)
			return true;
		
		try{
			for (int i = 0; i < aProperty.length; i++) {
				String m = "";
				if (i == aProperty.length - 1) {
	
					try{
			
						m = "set"
								+ aProperty[i].substring(0, 1).toUpperCase()
								+ aProperty[i].substring(1);
				
						@SuppressWarnings("unchecked")
						Method method = classOne.getMethod(m,
								new Class[] { String.class });
						method.invoke(objOne, new Object[] { propertyValue });
						return true;
					}catch(NoSuchMethodException e){
						ARE.getLog(FormatDocHelp.class).warn(aProperty[i] + " is Not Exist!");
						return false;
					}
				}
				
				try{
					
					m = "get" + aProperty[i].substring(0, 1).toUpperCase()
							+ aProperty[i].substring(1);
					@SuppressWarnings("unchecked")
					Method method = classOne.getMethod(m);
					objOne = method.invoke(objOne);
					// The next class is taken from the runtime object, so getters declared only on
					// a subclass are found.
					classOne = objOne.getClass();
					
				}catch(NoSuchMethodException e){
					ARE.getLog(FormatDocHelp.class).warn( aProperty[i] + " is Not Exist!");
					
					return false;
				}
			}
		}catch(Exception ee){
			ARE.getLog(FormatDocHelp.class).error("ERROR",ee);
		}
		return false;
	}

	// 对象链调用 get方法
	private static Object getPropertyValue(
			@SuppressWarnings("rawtypes") Class classOne, Object objOne,
			String[] aProperty) {
		return getPropertyValue(classOne, objOne, aProperty, 0);

	}

	// 对象链调用 get方法，特定序号
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object getPropertyValue(Class classOne, Object objOne,
			String[] aProperty, int index) {
		if (aProperty == null) {
			return null;
		}
		//循环 属性集
		for (int i = 0; i < aProperty.length; i++) {
			//组织方法
			String m = "get" + aProperty[i].substring(0, 1).toUpperCase()
					+ aProperty[i].substring(1);
			try {
				Method method;
				method = classOne.getMethod(m);
				//返回结果
				objOne = method.invoke(objOne);

			} catch (NoSuchMethodException | SecurityException
					| IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				
				ARE.getLog(FormatDocHelp.class).warn("getPropertyValue " + aProperty[i] + " error!"+e.toString());
				
				
				return null;
			}
			//如果已经是循环体的最后一个
			if (i == aProperty.length - 1) {
				if (objOne == null) {
					return "";
				} else {
					return objOne;
				}
			}
			//如果结果没有值
			if (objOne == null) {
				return null;
			}
			
			//如果是对象数组
			if (objOne instanceof Object[]) {
				//取出对象
				objOne = ((Object[]) objOne)[index];
				//重新赋值为新的class对象
				classOne=objOne.getClass();
			} else {
				//赋值为新的class对象
				classOne=objOne.getClass();
			}
		}

		return null;
	}

	/**
	 * Expands each SubLoop block for one row of the outer loop. The name "parent.child" reads
	 * parent from objOne, takes element index if parent is an array, then calls the child getter
	 * on it. An array result repeats the whole block, markers included, once per element through
	 * replaceFinalTemplate; an empty array or null removes the block; any other value leaves it
	 * unchanged.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String secondLoop(String src, String sTagPattern,
			Object objOne, int index) throws Exception {
		Class classOne = objOne.getClass();
		String sStartTag = "<\\!--\\s*SubLoop\\s*Start\\s*\\:\\s*[a-zA-Z0-9_.$]+\\s*-->";
		String sEndTag = "<\\!--\\s*SubLoop\\s*End\\s*\\:\\s*[a-zA-Z0-9_.$]+\\s*-->";
		Pattern pattern = Pattern.compile(sStartTag + "[\\w\\W]+?" + sEndTag);
		Matcher m = pattern.matcher(src);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String sOrigCode = m.group(0);
			ARE.getLog(FormatDocHelp.class).debug(
					"sOrigCode=" + sOrigCode + "【二次循环】");
			// Skipping the first four characters drops "<!--". Example: "<!-- SubLoop Start:
			// guaranty.owners -->" yields "guaranty.owners" once the keyword and spaces are
			// removed.
			String sObjectName = sOrigCode
					.substring(4, sOrigCode.indexOf("-->"));
			sObjectName = sObjectName.replaceAll("SubLoop\\s*Start\\s*:\\s*",
					"").trim();

			// 父对象名字
			String sParentObjectName = sObjectName;

			// 子对象名字
			String sChildObjectName = sObjectName;

			int iDot = sObjectName.indexOf(".");
			if (iDot > -1) {
				sParentObjectName = sObjectName.substring(0, iDot);
				sChildObjectName = sObjectName.substring(iDot + 1);
			}

			// If the parent lookup fails and returns null, the getClass call below throws, and
			// replaceSubTemplate turns that into "ERROR".
			Object oParentValue = getPropertyValue(classOne, objOne, sParentObjectName);
			if (oParentValue instanceof Object[]) {
				oParentValue = ((Object[]) oParentValue)[index];
			}
			String sMethodName = "get"
					+ sChildObjectName.substring(0, 1).toUpperCase()
					+ sChildObjectName.substring(1);
			ARE.getLog(FormatDocHelp.class).debug(
					"sMethodName=" + sMethodName + "【二次循环】");
			Method method = oParentValue.getClass().getMethod(sMethodName);
			Object returnValue = method.invoke(oParentValue);
			StringBuffer sbSubCode = new StringBuffer();
			if (returnValue instanceof Object[]) {
				Object[] returnValues = (Object[]) returnValue;
				if (returnValues.length != 0) {
					for (int i = 0; i < returnValues.length; i++) {
						String sCode = replaceFinalTemplate(
								sOrigCode, sTagPattern, returnValues[i]);
						ARE.getLog(FormatDocHelp.class).debug(
								"二次循环替换后代码：" + sCode);
						sbSubCode.append(sCode);
					}

				} else {
					sbSubCode.append("");
				}
			} else if (returnValue == null) {
				sbSubCode.append("");
			} else {
				sbSubCode.append(sOrigCode);
			}
			m.appendReplacement(sb, replaceRegularChar(sbSubCode.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Fills one sub-loop element. Only three-part tag names are looked up, using the last part as
	 * a getter on objOne. Any other name, or a failed lookup, replaces the whole match with its
	 * first group's text, which drops the surrounding tag syntax.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String replaceFinalTemplate(String src, String sTagPattern,
			Object objOne) {
		Class classOne = objOne.getClass();
		StringBuffer sb = new StringBuffer();
		Pattern pattern = Pattern.compile(sTagPattern);
		Matcher m = pattern.matcher(src);
		while (m.find()) {
			String v = m.group(1);
			Object oValue = null;
			if (v.trim().split("\\.").length == 3) {
				// 从类似：jboapp.PAPER_INFO.PaperNo的字符串中取最后一个字段
				String sMethod = v.trim().substring(
						v.trim().lastIndexOf(".") + 1);
				oValue = getPropertyValue(classOne, objOne, sMethod);
			}
			if (oValue != null) {
				m.appendReplacement(
						sb,
						replaceRegularChar(escapeHtml(oValue.toString())));
			} else {
				m.appendReplacement(sb, replaceRegularChar(v));
			}

		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Sub-loops for this row are expanded first, then each tag is resolved as a getter chain at
	 * this row's index. Tags that resolve to null are skipped, and skipped matches stay in the
	 * output verbatim for the outer pass in replaceTemplate. Any exception, including a getter
	 * that returns a non-String, yields "ERROR".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String replaceSubTemplate(String src, String sTagPattern,
			Object objOne, int index) {
		try {
			src = secondLoop(src, sTagPattern, objOne, index);

			Class classOne = objOne.getClass();
			StringBuffer sb = new StringBuffer();
			Pattern pattern = Pattern.compile(sTagPattern);
			Matcher m = pattern.matcher(src);
			while (m.find()) {
				String v = m.group(1);
				String value = (String) getPropertyValue(classOne, objOne,
						v.trim().split("\\."), index);
				if (value != null) {
					m.appendReplacement(
							sb,
							replaceRegularChar(escapeHtml(value)));
				}

			}
			m.appendTail(sb);
			return sb.toString();
		} catch (Exception e) {
			ARE.getLog(FormatDocHelp.class).error("replaceSubTemplate error!",e);
			return "ERROR";
		}
	}

	/**
	 * Titles are swapped for field names using the literal "#{...}" form, whatever sTagPattern is.
	 * Loops are expanded next, then the remaining tags; those whose lookup fails are left in
	 * place. Any exception yields the string "ERROR".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String replaceTemplate(String src, String sTagPattern,
			Object objOne) {
		try {
			//将模板中的字段标题替换为字段名
			if(objOne instanceof FormatDocData ){
				Properties fieldTitleMap=((FormatDocData)objOne).fieldTitleMap;
				if (fieldTitleMap!=null){
					for( Iterator it=fieldTitleMap.keySet().iterator();it.hasNext();){
						String sFieldName=it.next().toString();
						String sFieldTitle=fieldTitleMap.getProperty(sFieldName);
				        src=src.replace("#{"+sFieldTitle+"}", "#{"+sFieldName+"}");
				    }
				}
			}
			Class classOne = objOne.getClass();

			// 先处理循环
			src = replaceLoopTemplate(src, sTagPattern, objOne);

			StringBuffer sb = new StringBuffer();

			Pattern pattern = Pattern.compile(sTagPattern);
			Matcher m = pattern.matcher(src);

			while (m.find()) {
				String v = m.group(1);
				String value = null;

				// Getters named by tags must return String, or null, which becomes ""; any other
				// type makes this cast throw and the method returns "ERROR".
				value = (String) getPropertyValue(classOne, objOne, v.trim());
				
				if(value!=null) value=escapeHtml(value);

				if (value != null) {
					try{
						m.appendReplacement(sb, replaceRegularChar(value));
					}catch(Exception ex){
						// The rethrown message names the tag so the log shows which substitution
						// failed.
						throw new Exception("替换"+v+"出错");
					}
				}
			}
			m.appendTail(sb);

			return sb.toString();
		} catch (Exception e) {
			ARE.getLog(FormatDocHelp.class).error("replaceTemplate error!", e);

			return "ERROR";
		}
	}
	/**
	 * Backslashes are doubled before "$" is escaped; in the other order, the backslash added
	 * before "$" would be doubled too. Example: a$1\b becomes a\$1\\b.
	 */
	public static String replaceRegularChar(String value) {
		value = value.replace("\\", "\\\\");
		value = value.replace("$", "\\$");
		return value;
	}

	/**
	 * Finds Loop blocks, whose names may not contain dots, and calls the named getter on objOne.
	 * An array of n elements repeats the whole block n times, each pass rendered by
	 * replaceSubTemplate with index 0 to n-1 against the top object. An empty array or null
	 * removes the block; any other value leaves it unchanged.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String replaceLoopTemplate(String src, String sTagPattern,
			Object objOne) throws Exception {
		Class classOne = objOne.getClass();
		String sStartTag = "<\\!--\\s*Loop\\s*Start\\s*\\:\\s*[a-zA-Z0-9_$]+\\s*-->";
		String sEndTag = "<\\!--\\s*Loop\\s*End\\s*\\:\\s*[a-zA-Z0-9_$]+\\s*-->";
		
		Pattern pattern = Pattern.compile(sStartTag + "[\\w\\W]+?" + sEndTag);
		Matcher m = pattern.matcher(src);
		
		StringBuffer sb = new StringBuffer();
		
		while (m.find()) {
			String sOrigCode = m.group(0);
			String sObjectName = sOrigCode.substring(4, sOrigCode.indexOf("-->"));

			sObjectName = sObjectName.replaceAll("Loop\\s*Start\\s*:\\s*", "").trim();
			
			String sMethodName = "get"
					+ sObjectName.substring(0, 1).toUpperCase()
					+ sObjectName.substring(1);
			// A missing getter throws here and surfaces as "ERROR" from replaceTemplate.
			Method method = classOne.getMethod(sMethodName);
			Object returnValue = method.invoke(objOne);
			
			StringBuffer sbSubCode = new StringBuffer();
			if (returnValue instanceof Object[]) {
				Object[] returnValues = (Object[]) returnValue;
				if (returnValues.length != 0) {
					for (int i = 0; i < returnValues.length; i++) {
						sbSubCode.append(replaceSubTemplate(
								sOrigCode, sTagPattern, objOne, i));
					}
				} else {
					sbSubCode.append("");
				}
			} else if (returnValue == null) {
				sbSubCode.append("");
			} else {
				sbSubCode.append(sOrigCode);
			}
			// The replacement text goes through replaceRegularChar because appendReplacement
			// reads backslash and "$" as group references.
			m.appendReplacement(sb, replaceRegularChar(sbSubCode.toString()));
		}
		m.appendTail(sb);
		String sResult = sb.toString();
		
		// If the template is a single loop block whose array is empty, the result is "" and the
		// original text, block included, is returned.
		if (sResult.equals("")) {
			sResult = src;
		}
		return sResult;
	}

	/**
	 * An unknown charset or a read failure returns "" rather than "ERROR". A null stream gives an
	 * empty template, and the stream is left open for the caller.
	 */
	public static String replaceTemplate(InputStream inStream, String charsetName, String sTagPattern, Object objOne) {
		String htmlString = null;
		try {
			byte[] bdata = getBytes(inStream);
			htmlString = replaceTemplate(new String(bdata, charsetName),
					sTagPattern, objOne);
		} catch (UnsupportedEncodingException e) {
			ARE.getLog(FormatDocHelp.class).error("replaceTemplate Unsupported Encoding!",e);
			return "";
		} catch (IOException e) {
			ARE.getLog(FormatDocHelp.class).error("replaceTemplate IOException!",e);
			return "";
		}

		return htmlString;
	}

	 /**
	  * getSession(false) never creates a session. A missing session, a missing CurARC runtime
	  * context or a missing user each fall back to ASUser.getUser(""), which is looked up first
	  * even when it ends up unused.
	  */
	 public static ASUser getUser(HttpServletRequest request) {

	        ASUser defaultUser = ASUser.getUser("");
	        HttpSession session = request.getSession(false);
	        if (session == null) {
	            return defaultUser;
	        }
	        RuntimeContext CurARC = (RuntimeContext) session.getAttribute("CurARC");

	        if (CurARC == null) {
	            return defaultUser;
	        }

	        ASUser CurUser = CurARC.getUser();
	        if (CurUser == null) {
	            return defaultUser;
	        }
	        return CurUser;
	    }
	
}
