/*
 * Turns each textarea element in a section's HTML into a div that shows its text. Entities for
 * parentheses, angle brackets, plus and quote are decoded. When the opening tag sets rich="false",
 * spaces and line breaks also become &nbsp; and <br>. The result then goes through the inherited
 * replaceSelect.
 */
package com.velvora.biz.formatdoc.tagconvertor;

import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.model.FormatDocHelp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* 功能简述:文本域Value值及其内自定义标签替换成正常字符<br>
*/
public class PreViewTextareaConvertor extends DisplayInputConvertor{
	//************************************************************************/
	//构造方法
	//************************************************************************/
	public PreViewTextareaConvertor(FormatDocData docdata) {
		super(docdata);
	}
	//************************************************************************/
	//内部方法
	//************************************************************************/
	//判断textarea是否为富文本，rich属性为false时为非富文本
	private boolean isRich(String tag){
		// The attribute name and its value are both compared ignoring case. A textarea with no
		// rich attribute, or with any value other than false, counts as rich.
		HashMap selectAttributes = HtmlTagHelp.getTagProperties(tag);
		Iterator it = selectAttributes.keySet().iterator();
		while(it.hasNext()){
			String sName = it.next().toString();
			if(sName.equalsIgnoreCase("rich")){
				String sValue = selectAttributes.get(sName).toString();
				if("false".equalsIgnoreCase(sValue))	return false;
			}
		}
		return true;
	}
	
	public String convert(String html){
		//输入标签过滤
		StringBuffer sb = new StringBuffer();
		// Matches from an opening textarea tag to the first closing tag after it, contents
		// included.
		Pattern pattern = Pattern.compile(
				"<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa]"+//<textarea;
				"[\\w\\W]+?>"+
				"[\\w\\W]*?"+
				"<\\s*\\/\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa]\\s*>"//</textarea>
				);
		Matcher m = pattern.matcher(html);
		while (m.find()) {
			String sOrig = m.group(0);
			// The first opening tag inside the match is the one holding the attributes that isRich
			// reads.
			String sSubTag = HtmlTagHelp.findAllTag(sOrig, "<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa][\\w\\W]+?>").get(0);
			boolean bRich = this.isRich(sSubTag);
			String v = sOrig;
			v = v.replaceAll("<\\s*\\/\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa]\\s*>", "</div>");//<textarea>内容</textarea> div使内部内容换行显示
			v = v.replace("&#40;","(").replace("&#41;",")").replace("&#60;", "<").replace("&#62;", ">").replace("&#43;", "+");//转换特殊字符
			v = v.replaceAll("&quot;", "\"");
			v = v.replaceAll("&lt;", "<");
			v = v.replaceAll("&gt;", ">");
			if(!bRich){//非富文本则将空格和换行转换成html标签
				// For a non-rich box, content "a b\nc" becomes "a&nbsp;b<br>c"; a "\r" is left as
				// it is.
				v=v.replaceAll(" ","&nbsp;");
				v=v.replaceAll("\n","<br>");
			}
			// The opening tag is replaced after the spaces, which would otherwise break it.
			v = v.replaceAll("<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa][\\w\\W]+?>", "<div class='textarea'>");//<textarea>内容</textarea> div使内部内容换行显示
			 
			m.appendReplacement(sb, FormatDocHelp.replaceRegularChar(v));
		}
		m.appendTail(sb);
		return replaceSelect(sb.toString());
	}
	
}
