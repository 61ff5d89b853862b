package com.velvora.biz.formatdoc.model.score;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the HTML for scoring a document in edit, save and read-only modes, keyed by the document
 * data serial number.
 */
public interface ScoreHandler { 
	 
	/**
	 * 获取编辑评分的界面内容
	 * @param request
	 * @param dataSerialNo
	 * @return
	 */
	public String createEditContent(HttpServletRequest request,String dataSerialNo) throws Exception ;
	
	/**
	 * 保存评分并返回界面内容
	 * @return
	 */
	public String createSaveContent(HttpServletRequest request,String dataSerialNo) throws Exception ;
	
	/**
	 * 获取只读的评分界面内容
	 * 
	 * @param request
	 * @param dataSerialNo
	 * @return
	 */
	public String createReadonlyContent(HttpServletRequest request,String dataSerialNo) throws Exception;
}
