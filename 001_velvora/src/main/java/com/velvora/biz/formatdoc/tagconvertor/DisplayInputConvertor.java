/*
 * Rewrites input and select tags in an HTML fragment so that their shown state follows a
 * "truevalue" attribute, and adds length rules to the shared FormatDocData. convert rebuilds each
 * radio or checkbox input that has both type and truevalue, setting " checked" from a comparison.
 * Other inputs with a nonzero maxlength register a Length rule and keep their text. The result
 * then goes through replaceSelect, which rebuilds each select element so the option equal to
 * truevalue is selected. HtmlTagHelp does all the tag parsing.
 */
package com.velvora.biz.formatdoc.tagconvertor;

import com.velvora.awe.ui.validator.ValidateRule;
import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayInputConvertor implements ITagConvertor {

	protected FormatDocData  docdata ;
	
	public DisplayInputConvertor (FormatDocData docdata){
		this.docdata = docdata;
	}
	
	/* (non-Javadoc)
	 * @see com.velvora.biz.formatdoc.tagconvertor.ITagConvertor#convert(java.lang.String)
	 */
	public String convert(String html){
		StringBuffer sb = new StringBuffer();
		
		// Matches from "<input" in any letter case up to the nearest following ">".
		Pattern pattern=Pattern.compile("<\\s*[Ii][Nn][Pp][Uu][Tt][\\w\\W]+?>");
        Matcher m = pattern.matcher(html);
        
        while(m.find()){
          String v=m.group(0);
          
          HashMap<String,String> properties = HtmlTagHelp.getTagProperties(v);
          // containsKey is case-sensitive here, so only lowercase "type" and "truevalue"
          // attributes count.
          if(properties.containsKey("type")&&(properties.containsKey("truevalue"))){
        	  String sType = properties.get("type").toString();
        	  String sTrueValue = properties.get("truevalue").toString();
        	  String sTagValue = "";
        	  if(properties.containsKey("value")){
        		  sTagValue = properties.get("value").toString();
        	  }
        	  
        	  String sChecked = "";
        	  
        	  // Example: truevalue="A" value="A" gives " checked"; value="B" gives "".
        	  if(sType.equals("radio")){        		  
        		  if(sTrueValue.equals(sTagValue)){
        			  sChecked = " checked";
        		  }
        		  // Copies the text since the previous match, then the rebuilt tag; quoting keeps
        		  // "$" and "\" literal.
        		  m.appendReplacement(sb, Matcher.quoteReplacement(getTagHtml(properties,sChecked)));
        	  }else if(sType.equals("checkbox")){
        		  // Example: truevalue="A,C" splits into {"A","C"}; an input with value="C" is
        		  // checked when CommonUtil.strInArr2 returns an index above -1.
        		  String[] sValues = sTrueValue.split("\\,");
        		  if(CommonUtil.strInArr2(sValues,sTagValue)>-1){
        			  sChecked = " checked";
        		  }
        		  m.appendReplacement(sb, Matcher.quoteReplacement(getTagHtml(properties,sChecked)));
        	  }
          } else {
        	  String sTagName = "";
        	  if(properties.containsKey("name")){
        		  sTagName = properties.get("name").toString();
        	  }
          	  
        	  String sColLimit = "";
        	  if(properties.containsKey("maxlength")){
        		  sColLimit = properties.get("maxlength").toString();
        	  } 
        	  		  
        	  // A missing, empty or "0" maxlength adds no rule. Example: name="addr"
        	  // maxlength="20" adds the rule COLLIMIT_addr of type Length with the function "20",
        	  // bound to addr.
        	  if(!sColLimit.equals("")&&!sColLimit.equals("0")){
        		  ValidateRule rule = new ValidateRule();
        		  rule.setName("COLLIMIT_"+sTagName);
        		  rule.setType("Length");
        		  rule.setFunction(sColLimit);
        		  rule.setErrmsg("您输入的值超过字数"+sColLimit);
        		  rule.setControlto(sTagName);
        		  rule.setSortno("");
        		  // Each qualifying input adds one rule on every call to convert.
        		  docdata.getValidRules().add(rule);
        	  }
          }
        } 
        m.appendTail(sb);
        // Selects are processed after inputs, on the text the input pass has already rewritten.
        return replaceSelect(sb.toString());
	}
	
	/**
	 * Replaces each whole select element, from its opening tag to its closing tag, with markup
	 * built from the opening tag's attributes and each option's value and inner text.
	 */
	protected String replaceSelect(String html){
		StringBuffer sb = new StringBuffer();
		
		Pattern pattern=Pattern.compile("<\\s*[Ss][Ee][Ll][Ee][Cc][Tt][\\w\\W]+?<\\s*\\/\\s*[Ss][Ee][Ll][Ee][Cc][Tt]\\s*>");
        Matcher m = pattern.matcher(html);
        
        while(m.find()){
          String v=m.group(0);
          
          // get(0) is the select's own opening tag, the first match inside the element.
          String sTagWithNoValue = HtmlTagHelp.findAllTag(v,"<\\s*[Ss][Ee][Ll][Ee][Cc][Tt][\\w\\W]+?>").get(0).toString();
          
          HashMap<String,String> selectAttributes = HtmlTagHelp.getTagProperties(sTagWithNoValue);
          
          ArrayList<String> optionList = HtmlTagHelp.findAllTag(v,"<\\s*[Oo][Pp][Tt][Ii][Oo][Nn][\\w\\W]+?<\\s*\\/\\s*[Oo][Pp][Tt][Ii][Oo][Nn]\\s*>");
          ArrayList<String[]> optionValueTitles = new ArrayList<String[]>();  
          for(int i=0;i<optionList.size();i++){
          	String sOption = optionList.get(i).toString();
          	String sValue = "";
          	// The title is the option's inner text, with its opening and closing option tags
          	// removed.
          	String sTitle = sOption.replaceAll("<\\s*[Oo][Pp][Tt][Ii][Oo][Nn][\\w\\W]+?>", "").replaceAll("<\\s*\\/\\s*[Oo][Pp][Tt][Ii][Oo][Nn]\\s*>", "");
          	HashMap<String,String> hmValueOption = HtmlTagHelp.getTagProperties(sOption);
          	// The presence check ignores case, but the fetch uses the exact key "value"; any
          	// option where that fetch finds nothing keeps "".
          	if(HtmlTagHelp.hashMapContainsKeyIgnoreName(hmValueOption,"value")&&hmValueOption.get("value")!=null){
          		sValue = hmValueOption.get("value").toString();
          	}
          	optionValueTitles.add(new String[]{sValue, sTitle});
          }
          // The rebuilt HTML is quoted, so a "$" or "\" in attribute or option text stays as text.
          m.appendReplacement(sb, Matcher.quoteReplacement(getSelectHtml(selectAttributes,optionValueTitles)));
        } 
        m.appendTail(sb);
        return sb.toString();
	}

	/**
	 * 获取Input的多个参数
	 * @param properties
	 * @param checked
	 * @return
	 */
	protected String getTagHtml(HashMap<String,String> properties,String checked) {
		// Rebuilds an input from the parsed attributes, writing valueless attributes bare.
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<input");
		// Attributes come out in HashMap iteration order, which can differ from the source order.
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext()){
			String sAttributeName = it.next().toString();
			Object value = properties.get(sAttributeName);
			if(value==null){
				if(sAttributeName.equalsIgnoreCase("checked")){
					// 选中状态由checked参数决定
				}else{
					sbResult.append(" "+sAttributeName);
				}
			}else{
				sbResult.append(" "+sAttributeName+"=\""+value.toString()+"\"");
			}
		}
		// checked is either "" or " checked", so the tag ends with one or two spaces before "/>".
		sbResult.append(" "+checked);
		sbResult.append("/>");
		return sbResult.toString();
	}
	
	/**
	 * 获取Select的多个参数
	 * @param properties
	 * @param options
	 * @return
	 */
	protected String getSelectHtml(HashMap<String,String> properties,ArrayList<String[]> options) {
		// With no truevalue attribute, value stays "", so an option whose value is empty becomes
		// selected.
		String value = "";
		if(properties.containsKey("truevalue")){
			value = properties.get("truevalue").toString();
		}
		
		
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<select");
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext()){
			String sAttributeName = it.next().toString();
			Object oValue = properties.get(sAttributeName);
			if(oValue==null){
				sbResult.append(" "+sAttributeName);
			}else{
				sbResult.append(" "+sAttributeName+"=\""+oValue.toString()+"\"");
			}
		}
		sbResult.append(">");
		// Only each option's value and title are written; other option attributes are not carried
		// over.
		if(options!=null){
			for(int i=0;i<options.size();i++){
				String[] so = options.get(i);
				String sSelecteed="";
				if(so[0].equals(value)){
					sSelecteed="selected";
				}
				sbResult.append("<option value=\""+so[0]+"\" "+sSelecteed+">"+so[1]+"</option>");
			}
		}
		sbResult.append("</select>");
		return sbResult.toString();
	}
	
}
