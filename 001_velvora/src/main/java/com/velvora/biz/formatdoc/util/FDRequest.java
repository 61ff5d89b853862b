/*
 * Reads request parameters and turns a small set of escaped HTML sequences (comment markers and
 * &amp;nbsp;) back into raw form. The pair table aReplace drives both directions, encodeHtml and
 * decodeHtml, with replace doing the substitution. GBKRequest also joins the several values of a
 * multi-value input, taking its name and separator from the Multy_Input parameter.
 */
package com.velvora.biz.formatdoc.util;

import javax.servlet.http.HttpServletRequest;

//VBP获取Request请求的方法
@SuppressWarnings("deprecation")
public class FDRequest {
	
	/**
	 * Each row is {escaped, raw}. decodeHtml maps column 0 to column 1 and encodeHtml does the
	 * reverse, both in row order.
	 */
	public static final String[][] aReplace=new String[][]{
			{"&lt;!--","<!--"},
			{"--&gt","-->"},
			{"&amp;nbsp;", "&nbsp;"}
		};
	
	/**
	 * 获取单个GBK编码的Request请求,即 request.getParameter(InputName)方法
	 * @param InputName String 请求参数名称
	 * @return String 请求参数值
	 * @throws Exception
	 */
    public static String GBKSingleRequest(String InputName,HttpServletRequest request) throws Exception{
        String sReturn = request.getParameter(InputName);
		// A missing parameter gives "" rather than null.
		if(sReturn == null) return "";

		//反转义类Html特殊字符
		sReturn = decodeHtml(sReturn);
		 
		return sReturn;
    }

	/**
	 * 获取GBK编码多值请求，将多选框的值用分割符连接在一起
	 * @param InputName String 请求参数名称
	 * @return String 请求参数值
	 * @throws Exception
	 */
    public static String GBKRequest(String InputName,HttpServletRequest request) throws Exception{
    	String sReturn = "";
		if(request==null)
			throw new Exception("需要传入request对象");
		
		//解析多值输入框input标签的name属性
		String[] MultyValueArr = request.getParameterValues("Multy_Input");
		String[] MultyNameArr = null;
		if(MultyValueArr!=null){
		
			MultyNameArr = new String[MultyValueArr.length];
			for(int i = 0; i<MultyValueArr.length;i++){
				// Each Multy_Input value must have the form name|separator and contain a '|';
				// without one, indexOf returns -1 and substring throws.
				MultyNameArr[i] = MultyValueArr[i].substring(0,MultyValueArr[i].indexOf("|"));
			}
			
			//判断多值输入框input标签的name属性中是否含有InputName
			int iIndex = CommonUtil.strInArr(MultyNameArr,InputName);
			
			//如果多值输入框的name属性中含有InputName
			if(iIndex > -1){	
				//获取多值输入框name属性对应的input标签的name属性、多值的分割符
				String[] tmp = MultyValueArr[iIndex].split("\\|");
				String sName = tmp[0];
				String sSplit = "";
				// split drops trailing empty strings, so "Color|" yields a single element and the
				// separator stays "".
				if(tmp.length > 1) sSplit = tmp[1];
			
				String[] values = request.getParameterValues(sName);
				if(values!=null){
					// Multy_Input "Color|," with Color values "red" and "blue" gives "red,blue".
					// An empty result is replaced rather than joined, so leading empty values
					// vanish: values "" and "a" give "a".
					for(int i = 0; i<values.length;i++)
					{
						if(sReturn.equals("")){ 
							sReturn = values[i];
						}else{
							sReturn=sReturn+sSplit+values[i];
						}
					}
				}
			}else // 特殊处理SINO，分隔符需特殊处理
			{
				// When Multy_Input is absent, or the name is not listed and is not SINo, the
				// result stays "".
				if (InputName.equals("SINo"))
				{
					sReturn = request.getParameter(InputName);
				}
			}
		}

		if(sReturn == null) return "";

		//反转义类Html特殊字符
		sReturn=decodeHtml(sReturn);
		 
		return sReturn;
    }
    
    
    /**
	* 功能简述:转义类Html特殊字符<br>
	*/
    public static String encodeHtml(String oldValue){
    	for(int i=0 ; i<aReplace.length;i++){
   		 	oldValue= replace(oldValue,aReplace[i][1],aReplace[i][0]);
   	 	}
    	return oldValue;
    }
    
    
    /**
	* 功能简述:反转义类Html特殊字符<br>
	*/
    public static String decodeHtml(String oldValue){
    	for(int i=0 ; i<aReplace.length;i++){
   		 	oldValue= replace(oldValue,aReplace[i][0],aReplace[i][1]);
   	 	}
    	return oldValue;
    }
    
    
    /**
	* 功能简述:替换字符<br>
	*/
	public  static String replace(String strOriginal,String strOld,String strNew){
		int index;
		StringBuffer strBuffer = new StringBuffer(strOriginal);
		// strOld must not be empty: an empty string matches at every index, and with an empty
		// strNew the index never moves. replace("aXbX","X","YY") gives "aYYbYY", with the scan
		// resuming after each inserted "YY".
		for(index=0;(index=strOriginal.indexOf(strOld,index))>=0;){
				strBuffer.delete(index,index+strOld.length());
				strBuffer.insert(index, strNew);
				index += strNew.length();//跳过已替换的内容，避免递归替换
				strOriginal = strBuffer.toString();
		}
		return strOriginal;	
	}
}
