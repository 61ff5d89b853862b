/*
 * Turns the input tags of a section's HTML into read-only preview text. convert scans each <input>
 * tag and reads its attributes through HtmlTagHelp. Radios and checkboxes become the marks from
 * getTagHtml, text boxes become spans holding their value, and hidden tags whose id starts with
 * HDINFO_ are dropped. Any other tag is left in place, and the whole result then goes through the
 * inherited replaceSelect. getSelectHtml maps a select's truevalue to the label of its matching
 * option.
 */
package com.velvora.biz.formatdoc.tagconvertor;

import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.model.FormatDocHelp;
import com.velvora.biz.formatdoc.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* 功能简述:输入类标签转换类<br>
*/
public class PreViewInputConvertor extends DisplayInputConvertor{
	//************************************************************************/
	//构造方法(定义)
	//************************************************************************/
	public PreViewInputConvertor(FormatDocData docdata) {
		super(docdata);
	}
	//************************************************************************/
	//内部方法(定义)
	//************************************************************************/
	//转换
	public String convert(String html){
		//输入标签过滤
		StringBuffer sb = new StringBuffer();
		// The lazy match stops at the first '>', so each match is one opening input tag.
		Pattern pattern = Pattern.compile(
				"<\\s*[Ii][Nn][Pp][Uu][Tt]"+//<input;
				"[\\w\\W]+?>");
		Matcher m = pattern.matcher(html);
		while (m.find()) {
			String v = m.group(0);
			HashMap<String,String> properties = HtmlTagHelp.getTagProperties(v);
			// A tag with no type attribute is handled as a text box. The type is compared exactly,
			// so type "Radio" reaches the last branch and the tag is kept.
			String sType = properties.containsKey("type")?properties.get("type").toString():"text";
			String sId = properties.containsKey("id")?properties.get("id").toString():"";
			String sTrueValue = properties.containsKey("truevalue")?properties.get("truevalue").toString():"";
			String sTagValue = properties.containsKey("value")?properties.get("value").toString():"";
			//单选||多选：{}:正文显示
			String sChecked = "";
			if (sType.equals("radio")) {
				if(sTrueValue.equals(sTagValue)){
					sChecked = " checked";
				}
				m.appendReplacement(sb, this.getTagHtml(properties, sChecked));
			}else if (sType.equals("checkbox")) {
				// truevalue may hold several values joined by commas: with truevalue "A,B" and
				// value "B" the box counts as checked and shows as "√".
				if (CommonUtil.strInArr2(sTrueValue.split("\\,"),sTagValue) > -1) {
					sChecked = " checked";
				}
				m.appendReplacement(sb, this.getTagHtml(properties, sChecked));
			}else if (sType.equals("text")) {
				String sValue = "<span";
				if (properties.containsKey("class")) {
					sValue += " class='"+FormatDocHelp.replaceRegularChar(properties.get("class").toString())+"'";
				}
				if (properties.containsKey("style")) {
					sValue += " style='"+FormatDocHelp.replaceRegularChar(properties.get("style").toString())+"'";
				}
				if (properties.containsKey("width")) {
					sValue += " width='"+FormatDocHelp.replaceRegularChar(properties.get("width").toString())+"'";
				}
				// appendReplacement reads '$' and '\' in its replacement text as group references
				// and escapes; the class, style, width and value parts reach it only after
				// FormatDocHelp.replaceRegularChar.
				sValue += ">"+FormatDocHelp.replaceRegularChar(sTagValue)+"</span>";
				m.appendReplacement(sb, sValue);
			}else if (sType.equals("hidden")) {
				if (sId.startsWith("HDINFO_")) {
					// Hidden tags with other ids get no appendReplacement, so appendTail or the
					// next appendReplacement copies them unchanged.
					m.appendReplacement(sb, "");
				}
			}else{
				//其他无法识别标签，暂时保留
			}
		}
		m.appendTail(sb);
		
		return replaceSelect(sb.toString());//下拉框过滤
	}
	
	/**
	* 功能简述:获取显示类型<br>
	*/
	protected String getTagHtml(HashMap<String,String> properties,String checked){
		// Only whether checked is blank after trim decides the mark: "" gives the empty mark and "
		// checked" the filled one. Any type other than radio or checkbox yields an empty string.
		if("radio".equalsIgnoreCase(properties.get("type").toString())){
			if(checked.trim().equals("")){
				return "○";
			}else{
				return "⊙";
			}
		}else if("checkbox".equalsIgnoreCase(properties.get("type").toString())){
			if(checked.trim().equals("")){
				return "□";
			}else{
				return "√";
			}
		}
		return "";
	}

	/**
	* 功能简述:获取联动下拉选择显示类型<br>
	*/
	protected String getSelectHtml(HashMap<String,String> properties,ArrayList<String[]> options){
		// Options are [value, label] pairs searched in order, and the label of the first whose
		// value equals truevalue is returned, else "". With no truevalue attribute, the search
		// looks for an option whose value is "".
		String value = "";
		if(properties.containsKey("truevalue")){
			value = properties.get("truevalue").toString();
		}
		if(options != null){
			for(int i=0;i<options.size();i++){
				String[] so = options.get(i);
				if(so[0].equals(value)){
					return  so[1];
				}
			}
			return  "";
		}else{
			return "";
		}
	}
}
