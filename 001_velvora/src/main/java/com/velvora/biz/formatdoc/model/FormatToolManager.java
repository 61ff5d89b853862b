/*
 * Resolves which document-generation tool and which document id apply to a business object.
 * getFormatTool reads the catalog row for a docid and creates the configured tool class by
 * reflection, falling back to DefaultFormatTool when none is set. Either way, the directory ids
 * are handed to the tool. getTrueDocId and getDocId both prefer the docid already recorded for the
 * object in FORMATDOC_RECORD. They differ only in the fallback: the in-use catalog entry for a
 * document type, or the caller's docid.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;

/**
 * 报表生成工具管理类
 *
 */
public class FormatToolManager {
	
	/**
	 * 根据类名最取格式化工具
	 * @param toolClassName 类名
	 * @param dirids 指定格式化指定的目录ID -->直接取出指定目录即可不需要从数据库中取出其他的目录
	 * @return 格式化工具对象
	 */
	private static IFormatTool getFormatToolByClassName(String toolClassName,String dirids) throws Exception{
		// A null, empty or whitespace-only class name selects DefaultFormatTool.
		if (toolClassName == null || toolClassName.trim().length() == 0){
			DefaultFormatTool dtool = new DefaultFormatTool();
			dtool.setExcludeDirIds(dirids);
			return dtool;
		} else {
			// The named class must be loadable, must implement IFormatTool and must have an
			// accessible no-argument constructor. Otherwise the reflection or cast exception
			// reaches the caller.
			Class cls = Class.forName(toolClassName);
			
			IFormatTool tool = (IFormatTool)cls.newInstance();
			tool.setExcludeDirIds(dirids);

			return tool;
		}
	}
	
	/**
	 * 获取报表生成工具类
	 * <p>支持不同文档格式一同存放，不同文档类型使用不同的报表生成工具类。</p>
	 * <p>
	 * 如果FORMATDOC_CATALOG表中配置了工具类(TOOLCLASSNAME字段非空)，使用
	 * FORMATDOC_CATALOG表中配置的工具类；如果FORMATDOC_CATALOG表中没有配置工具类(TOOLCLASSNAME字段为空)，
	 * 则使用DefaultFormatTool作为工具类。
	 * </p>
	 * @param docid 文档ID
	 * @param dirids 指定格式化指定的目录ID -->直接取出指定目录即可不需要从数据库中取出其他的目录
	 * @return 格式化工具对象
	 * @throws Exception
	 */
	public static IFormatTool getFormatTool(String docid,String dirids) throws Exception{
		BizObjectManager bom = JBOFactory.getFactory().getManager("jbo.app.FORMATDOC_CATALOG");
		BizObjectKey bok = bom.getKey();
		// The catalog row is looked up by DOCID alone.
		bok.setAttributeValue("DOCID", docid);
		
		BizObject bo = bom.getObject(bok);
		// A missing catalog row is an error rather than a reason to use the default tool.
		if(bo == null){
			throw new Exception("jbo.app.FORMATDOC_CATALOG中找不到DOCID="+docid+"的记录");
		}
		
		if(bo.getAttribute("TOOLCLASSNAME")==null){
			return getFormatToolByClassName(null,dirids);
		} else{
			// A present but blank value still reaches the default tool through the trim check.
			return getFormatToolByClassName(bo.getAttribute("TOOLCLASSNAME").toString(),dirids);
		}
	}
	
	/**
	 * 获取真正的DocID
	 * @param objectNo
	 * @param objectType
	 * @param docType
	 * @return
	 * @throws Exception
	 */
	public static String getTrueDocId(String objectType,String objectNo,String docType) throws Exception{
		
		// The recorded docid for this object wins over any catalog lookup.
		BizObjectQuery boq = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_RECORD","OBJECTNO=:OBJECTNO and OBJECTTYPE=:OBJECTTYPE").setParameter("OBJECTNO", objectNo).setParameter("OBJECTTYPE", objectType);
		BizObject bo = boq.getSingleResult(false);
		if (bo == null){
			
			// Fallback: the catalog entry for the document type with ISINUSE "1".
			boq = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_CATALOG","DOCTYPE=:DOCTYPE and ISINUSE=:ISINUSE").setParameter("DOCTYPE", docType).setParameter("ISINUSE", "1");
			BizObject bo2 = boq.getSingleResult(false);
			if (bo2 == null){
				throw new Exception("jbo.app.FORMATDOC_CATALOG中找不到DOCTYPE="+docType+"有效版本的目录");
			}
			
			return bo2.getAttribute("DOCID").getString();
			
		}else {
			return  bo.getAttribute("DOCID").getString();
		}
		
	}
	
	/**
	 * 查询文档ID
	 * @param objectNo
	 * @param objectType
	 * @param docid
	 * @return
	 * @throws Exception
	 */
	public static String getDocId(String objectType,String objectNo,String docid) throws Exception{
		BizObjectQuery boq = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_RECORD","OBJECTNO=:OBJECTNO and OBJECTTYPE=:OBJECTTYPE").setParameter("OBJECTNO", objectNo).setParameter("OBJECTTYPE", objectType);
		BizObject bo = boq.getSingleResult(false);
		if (bo == null){
			// With no record, the supplied docid is returned as is, even if it is null.
			return docid;
		}
		return bo.getAttribute("DOCID").getString();
	}
}
