/*
 * Regex helpers that pull tags out of an HTML string and parse their attributes into maps, built
 * on findAllTag and getTagProperties. getInputAllValues combines them to collect field values by
 * name from input, select and textarea tags, in that order. parseImageUrl rebuilds img tags
 * through resetImg, whose src rewrite uses getTrueFileName. Attribute maps keep names as written,
 * so the IgnoreName helpers provide case-insensitive lookups.
 */
package com.velvora.biz.formatdoc.tagconvertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTagHelp {
	
	public static HashMap<String,String> getInputTagProperties(String tagHtml){
		return getTagProperties(tagHtml);
	}
	
	public static HashMap<String,String> getAreaTextProperties(String tagHtml){
		// The value is the element's inner text: the whole element minus its opening and closing
		// textarea tags.
		String sTagWithNoValue = HtmlTagHelp.findAllTag(tagHtml,"<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa][\\w\\W]+?>").get(0).toString();
		HashMap<String,String>result = HtmlTagHelp.getTagProperties(sTagWithNoValue);
		result.put("value", tagHtml.replaceAll("<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa][\\w\\W]+?>", "").replaceAll("<\\s*\\/\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa]\\s*>", ""));
		return result;
	}
	
	public static HashMap<String,String> getSelectProperties(String tagHtml){
		String sTagWithNoValue = HtmlTagHelp.findAllTag(tagHtml,"<\\s*[Ss][Ee][Ll][Ee][Cc][Tt][\\w\\W]+?>").get(0).toString();
		HashMap<String,String>result = HtmlTagHelp.getTagProperties(sTagWithNoValue);
		// Options are scanned in document order. The first one with a selected attribute sets
		// "value" and stops the scan. If none is selected, any "value" key comes only from the
		// select tag itself.
		Pattern pattern=Pattern.compile("<\\s*[Oo][Pp][Tt][Ii][Oo][Nn][\\w\\W]+?>");
        Matcher m = pattern.matcher(tagHtml);
        while(m.find()){
          String v=m.group(0); 
          HashMap<String,String>params = HtmlTagHelp.getTagProperties(v);
          Object oValue = HtmlTagHelp.getHashMapStringValueByIgnoreName(params,"value");
          String sValue = "";
          if(oValue!=null){sValue = oValue.toString();}
          if(HtmlTagHelp.hashMapContainsKeyIgnoreName(params,"selected")){
        	  result.put("value", sValue);
        	  break;
          }
        } 
		return result;
	}
	
	/**
	 * Parses in two passes. Example: <input type="radio" checked name=a> becomes {type=radio,
	 * checked=null, name=a}.
	 */
	public static HashMap<String,String> getTagProperties(String tagHtml){
		//先去除尖括号
		if(tagHtml.startsWith("<")&& tagHtml.endsWith(">")){
			tagHtml = tagHtml.substring(1,tagHtml.length()-1).trim();
		}else{
			tagHtml = tagHtml.substring(0,tagHtml.length()).trim();
		}
		
		HashMap<String,String>result = new HashMap<String,String>();
		
		StringBuffer sb = new StringBuffer(); 
		
		// The first pass takes only double-quoted name="value" pairs. Each pair is removed from
		// the text so the second pass does not see it.
		Pattern pattern=Pattern.compile("[a-zA-Z0-9]+\\s*=\"[\\w\\W]*?\"");
        Matcher m = pattern.matcher(tagHtml);
        while(m.find()){
          // The split is made at the first "="; a key written as type ="x" keeps its trailing
          // space.
          int iDot= m.group(0).indexOf("=");
          String sAttributeName = m.group(0).substring(0,iDot);
          String sAttributeValue = m.group(0).substring(iDot+1);
          // Strips the surrounding double quotes.
          sAttributeValue = sAttributeValue.substring(1,sAttributeValue.length()-1);
          result.put(sAttributeName, sAttributeValue);
          m.appendReplacement(sb, "");
        } 
        m.appendTail(sb);
        
        String sRemainHtml = sb.toString();
        // The rest is split on whitespace. Empty tokens and a lone "/" are skipped. Bare words map
        // to null, and unquoted name=value tokens are split at their first "=".
        String[] aRemainHtml = sRemainHtml.split("\\s");
        if(aRemainHtml!=null){
        	for(int i=0;i<aRemainHtml.length;i++){
        		// Token 0 is the tag name itself, for example "input".
        		if(i==0)continue;
        		if(aRemainHtml[i].equals(""))continue;
        		if(aRemainHtml[i].equals("/"))continue;
        		int iDot= aRemainHtml[i].indexOf("=");
        		if(iDot==-1){
        			result.put(aRemainHtml[i], null);
        		}else{
        			result.put(aRemainHtml[i].substring(0,iDot), aRemainHtml[i].substring(iDot+1,aRemainHtml[i].length()));
        		}
        	}
        	return result;
        }else{
        	return result;
        }
	}
	
	/**
	 * Returns every non-overlapping match in document order; the list is empty when nothing
	 * matches.
	 */
	public static ArrayList<String> findAllTag(String pageHtml,String matcher){
		Pattern pattern=Pattern.compile(matcher);
		Matcher m = pattern.matcher(pageHtml);
		ArrayList<String>result = new ArrayList<String>();
		while(m.find()){
		  result.add(m.group(0));
		}
		return result;
	}
	
	public static ArrayList<String> findAllInputTag(String pageHtml){
		return findAllTag(pageHtml,"<\\s*[Ii][Nn][Pp][Uu][Tt][\\w\\W]+?>");
	}
	
	public static ArrayList<String> findAllTextArea(String pageHtml){
		return findAllTag(pageHtml,"<\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa][\\w\\W]+?<\\s*\\/\\s*[Tt][Ee][Xx][Tt][Aa][Rr][Ee][Aa]\\s*>");
	}
	
	public static ArrayList<String> findAllSelect(String pageHtml){
		return findAllTag(pageHtml,"<\\s*[Ss][Ee][Ll][Ee][Cc][Tt][\\w\\W]+?<\\s*\\/\\s*[Ss][Ee][Ll][Ee][Cc][Tt]\\s*>");
	}
	
	/**
	 * Case-insensitive membership test; a null array contains nothing.
	 */
	private static boolean isInArray(String[] array,String str){
		if(array==null){
			return false;
		}
		for(int i=0;i<array.length;i++){
			if(array[i].equalsIgnoreCase(str)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 提取html中所有的input所有值
	 * ignoreTypes  指定不要提取的input类型 格式：{"checkbox","radio",... ...}
	 * @param pageHtml
	 * @return
	 */
	public static Properties getInputAllValues(String pageHtml,String[] ignoreTypes){
		// Inputs without a name are skipped, and a missing type counts as "text". A null
		// ignoreTypes ignores no type.
		Properties result = new Properties ();
		Properties defaultValues = new Properties ();
		ArrayList<String> inputTags = findAllInputTag(pageHtml);
		for(int i=0;i<inputTags.size();i++){
			HashMap<String,String> attributes = getInputTagProperties(inputTags.get(i).toString());
			Object oName = getHashMapStringValueByIgnoreName(attributes,"name");
			if(oName==null){continue;}
			String sName = oName.toString();
			Object oType = getHashMapStringValueByIgnoreName(attributes,"type");
			String sType = "text";
			if(oType!=null){
				sType = oType.toString(); 
			}
			
			Object oValue = getHashMapStringValueByIgnoreName(attributes,"value");
			String sValue = "";
	        if(oValue!=null){sValue = oValue.toString();}
			
	       
	        if(!isInArray(ignoreTypes,sType)){
				if(sType.equalsIgnoreCase("radio")){
					// Radio and checkbox names are recorded so that a group with nothing checked
					// still ends up as "".
					if(!defaultValues.containsKey(sName)){
						defaultValues.put(sName, "");
					}
					if(hashMapContainsKeyIgnoreName(attributes,"checked")){
						// Among checked radios that share a name, the last one wins.
						result.setProperty(sName, sValue);
					}
				}else if(sType.equalsIgnoreCase("checkbox")){
					if(!defaultValues.containsKey(sName)){
						defaultValues.put(sName, "");
					}
					if(hashMapContainsKeyIgnoreName(attributes,"checked")){ 
						if(result.containsKey(sName)){
							// Checked checkbox values are joined in document order. Example: A and
							// C checked gives "A,C".
							result.setProperty(sName, result.getProperty(sName)+","+sValue);
						}else{
							result.setProperty(sName,sValue);
						}
					}
				}else{
					// For every other type, the last input with that name wins, even when its
					// value is empty.
					result.setProperty(sName, sValue);
				}
	        }
		}	
		
		Iterator<Object> it = defaultValues.keySet().iterator();
		while(it.hasNext()){
			String sKey = it.next().toString();
			if(!result.containsKey(sKey)){
				result.put(sKey, "");
			}
		}
		
		// Selects come after inputs and textareas come last, so a later tag with the same name
		// overwrites an earlier value.
		ArrayList<String> selectTags = findAllSelect(pageHtml);
		for(int i=0;i<selectTags.size();i++){
			HashMap<String,String> attributes = getSelectProperties(selectTags.get(i).toString()); 
			Object oName = getHashMapStringValueByIgnoreName(attributes,"name");
			if(oName==null){continue;}
			String sName = oName.toString();
			
			String sValue = "";
			// The selected option's value is used, or else a value attribute on the select tag;
			// otherwise "".
			if(attributes.containsKey("value")&&attributes.get("value")!=null){
				sValue = attributes.get("value").toString();
			}
			result.put(sName, sValue);
		}
		
		ArrayList<String> textAreaTags = findAllTextArea(pageHtml);
		for(int i=0;i<textAreaTags.size();i++){
			HashMap<String,String> attributes = getAreaTextProperties(textAreaTags.get(i).toString()); 
			Object oName = getHashMapStringValueByIgnoreName(attributes,"name");
			if(oName==null){continue;}
			String sName = oName.toString();
			
			// getAreaTextProperties always puts "value", so this lookup is never null.
			String sValue = attributes.get("value").toString();
			result.put(sName, sValue);
		}
		
		return result;
	}
	
	/**
	 * Returns the value of the first key that matches ignoring case. Null means either that the
	 * key is absent or that the attribute had no value.
	 */
	public static Object getHashMapStringValueByIgnoreName(HashMap<String,String> map,String name){
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String sKey = iterator.next();
			if(name.equalsIgnoreCase(sKey)){
				return map.get(sKey);
			}
		}
		return null;
	}
	
	public static boolean hashMapContainsKeyIgnoreName(HashMap<String,String> map,String name){
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String sKey = iterator.next();
			if(name.equalsIgnoreCase(sKey)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 转换自定义img标签的格式
	 * @param helpFilePath data/参考资料
	 * @param webRootPath 项目目录
	 * @param html HTML内容
	 * @return
	 */
	public static String parseImageUrl(String helpFilePath,String webRootPath,String html){
		// Each img tag is rebuilt by resetImg. A RuntimeException from that rebuild replaces the
		// tag with an error text.
		StringBuffer sb = new StringBuffer();
		Pattern pattern=Pattern.compile("<\\s*[Ii][Mm][Gg][\\w\\W]+?>");
        Matcher m = pattern.matcher(html);
        
        while(m.find()){
          String v=m.group(0);
          try {
        	  // resetImg works on unescaped attributes; its output is quoted for appendReplacement.
        	  m.appendReplacement(sb, Matcher.quoteReplacement(resetImg(v,helpFilePath,webRootPath))); 
          } catch(RuntimeException e) {
        	  m.appendReplacement(sb, "插入图片错误:"+e.toString()); 
          }
        } 
        m.appendTail(sb);
        return sb.toString();
	}
	
	/**
	 * 重置IMG格式
	 * @param imgHtml
	 * @param helpFilePath
	 * @param webRootPath
	 * @return
	 */
	private static String resetImg(String imgHtml,String helpFilePath,String webRootPath){
		// Valueless attributes are written as key="". Every other attribute except src is copied
		// quoted.
		HashMap<String, String> tagAttributes = HtmlTagHelp.getTagProperties(imgHtml);
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<img");
		for(String key : tagAttributes.keySet()) {
			if(key == null){
				continue;
			}
			String value = tagAttributes.get(key);
			if(value == null){
				sbResult.append(" "+key+"=\"\"");
				continue;
			} 
			if(key.equalsIgnoreCase("src")){
				// Example: "/app/x?filename=F&k=1" loses its first character and the text up to
				// the next "/", giving webRootPath + "/x?filename=F&k=1". F, found between
				// "?filename=" (10 characters) and the next "&", is then replaced by
				// getTrueFileName(F). Without a following "&", substring throws and parseImageUrl
				// catches it.
				String sUrl = value.substring(1);
				sUrl = sUrl.substring(sUrl.indexOf("/")+1);
				sUrl = webRootPath + "/" + sUrl;
				int iDot1 = sUrl.indexOf("?filename=")+10;
				int iDot2 = sUrl.indexOf("&",iDot1);
				
				String sFileName = sUrl.substring(iDot1,iDot2);
				sFileName = getTrueFileName(sFileName, helpFilePath);
				sUrl = sUrl.substring(0,iDot1)+sFileName+sUrl.substring(iDot2);
				sbResult.append(" "+key+"=\""+sUrl+"\"");
				continue;
			}else{
				sbResult.append(" "+key+"=\""+value+"\"");
			}
		}
		sbResult.append(">");
		return sbResult.toString();
	}
	
	/**
	 * 获取真实地址
	 */
	private static String getTrueFileName(String fileName,String helpFilePath){
		// Appends the last seven "/"-separated segments of fileName to helpFilePath. Example:
		// "a/b/c/d/e/f/g/h" gives helpFilePath + "/b/c/d/e/f/g/h". With fewer than seven segments
		// the start index is negative, so the array access throws.
		String sResult = helpFilePath;
		String[] array = fileName.split("/");
		for(int i=array.length-7;i<array.length;i++){
			sResult+="/"+array[i];
		}
		return sResult;
	}
}
