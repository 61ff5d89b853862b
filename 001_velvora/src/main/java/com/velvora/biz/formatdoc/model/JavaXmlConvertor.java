package com.velvora.biz.formatdoc.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Java对象与xml字符串转换类
 * 
 */
public class JavaXmlConvertor {
	
	/**
	 * java对象转化为Xml字符串
	 * @param object 传入java对象
	 */
	public static String java2xml(Object object){
		if (object == null){
			return "";
		}
		
		XStream xstream = new XStream(new DomDriver());

		//不使用对象引用模式
		xstream.setMode(XStream.NO_REFERENCES);
		//获得java对象的xml字符串
		String sResult = xstream.toXML(object);
		//将xml字符串替换为系统识别的内容
		sResult = sResult.replaceAll("&#xb;", "&#xd;");
		
		return sResult;
	}
	
	/**
	 * xml字符串转化为java对象
	 * @param xml 字符串类型的xml文本
	 * @param claz 需要转化的java类
	 * @return 返回新建的Java对象（根据传入的类型构造）
	 */
	public static Object xml2java(String xml,Class claz){
		
		// Null or empty input gives null rather than an exception.
		if (xml == null || xml.equals("")){
			return null;
		}
		
		//System整体转换信息替换
		xml = xml.replaceAll("&#xb;", "&#xd;");
		
		//不使用对象引用模式
		XStream xstream = new XStream(new DomDriver());
		xstream.setMode(XStream.NO_REFERENCES);
		// The alias lets a root element named "defaut" map to the target class.
		xstream.alias("defaut", claz);
		//只允许还原目标类及其所在包中的类型
		XStream.setupDefaultSecurity(xstream);
		// The target type hierarchy, types in its own package and the com.velvora types its
		// fields hold may be deserialized; other types are rejected by XStream security.
		xstream.allowTypeHierarchy(claz);
		String sClassName = claz.getName();
		int iDot = sClassName.lastIndexOf('.');
		// A class in the default package has no dot, so no package wildcard is added.
		if (iDot > 0){
			xstream.allowTypesByWildcard(new String[]{sClassName.substring(0, iDot) + ".*"});
		}
		xstream.allowTypesByWildcard(new String[]{"com.velvora.**"});

		return  xstream.fromXML(xml);
		
	}
	
}
