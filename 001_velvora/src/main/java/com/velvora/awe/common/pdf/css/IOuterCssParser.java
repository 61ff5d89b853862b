package com.velvora.awe.common.pdf.css;

/**
 * 源css文件解析策略；
 */
public interface IOuterCssParser {

	/**
	 * 完成源css文件的内容、路径解析，并返回翻译后的内容
	 * 
	 * @param sCssContent
	 *            源css文件内容
	 * @param sCssPath
	 *            源css文件路径；
	 * @return
	 * 		  修改后的css文件内容
	 */
	public String parse(String sCssContent, String sCssPath);
	
}
