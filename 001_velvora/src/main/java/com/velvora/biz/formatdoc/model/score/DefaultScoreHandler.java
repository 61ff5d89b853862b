/*
 * Renders and saves a score and its description for one FORMATDOC_DATA row, filling an HTML
 * template with them. Each public method first calls init, which reads the configured charset,
 * finds the row by serial number and loads SCORE and SCOREDESC into the shared fields. The chosen
 * template under /AppConfig/FormatDoc is then read, and getContent substitutes its placeholders.
 * Because state lives in instance fields, init must run before getContent on the same instance.
 */
package com.velvora.biz.formatdoc.model.score;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.Configure;
import com.velvora.awe.control.model.ParameterUtil;
import com.velvora.awe.ui.widget.Button;
import com.velvora.biz.formatdoc.model.FormatDocHelp;

import java.io.InputStream;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DefaultScoreHandler implements ScoreHandler{ 
	
	/**
	 * Used only until init replaces it with the configured CharacterEncoding; getContent decodes
	 * the template bytes with it.
	 */
	private String charset = "UTF-8";
	protected String score="";
	protected String scoreDesc="";
	protected InputStream ins = null;
	protected BizObjectManager manager;
	protected BizObject objscore;
 
	public String createEditContent(HttpServletRequest request,String dataSerialNo) throws Exception  {
		init(request,dataSerialNo);
		
		try( InputStream is  = request.getServletContext().getResourceAsStream("/AppConfig/FormatDoc/score.html")){
			return getContent(is);
		}
		
	}

	/**
	 * 获取只读的评分界面内容
	 * 
	 * @param request
	 * @param dataSerialNo
	 * @return
	 */
	public String createReadonlyContent(HttpServletRequest request,String dataSerialNo) throws Exception {
		init(request,dataSerialNo);
		
		try( InputStream is  = request.getServletContext().getResourceAsStream("/AppConfig/FormatDoc/check.html")){
			return getContent(is);
		} 
	}
	
	/**
	 * 处理保存
	 * @param request
	 * @param dataSerialNo
	 * @return
	 * @throws Exception
	 */
	public String createSaveContent(HttpServletRequest request,String dataSerialNo)throws Exception {
		init(request,dataSerialNo);
		
		try( InputStream is  = request.getServletContext().getResourceAsStream("/AppConfig/FormatDoc/check.html")){
			// Read after init, so the request values replace the loaded ones, and check.html then
			// shows what was just saved.
			score = ParameterUtil.getSafeParamter(request.getParameter("score"));
			scoreDesc = ParameterUtil.getSafeParamter(request.getParameter("desc"));
			objscore.getAttribute("SCORE").setValue(score);
			objscore.getAttribute("SCOREDESC").setValue(scoreDesc);
			// The row is saved before rendering, so the returned page reflects the stored values.
			manager.saveObject(objscore);
			
			return getContent(is);
		} 
	}
	
	protected void init(HttpServletRequest request,String dataSerialNo) throws JBOException{
		charset = Configure.getInstance(request.getSession().getServletContext()).getConfigure("CharacterEncoding",
				"UTF-8");
		manager = JBOFactory.getFactory().getManager("jbo.app.FORMATDOC_DATA");
		// When no row matches, score and scoreDesc keep their previous values ("" on a new
		// instance).
		objscore = manager.createQuery("serialno=:serialno").setParameter("serialno",
				dataSerialNo).getSingleResult(true);
		if (objscore != null) {
			score = objscore.getAttribute("SCORE").getString();
			if (score == null) score = "";
			scoreDesc = objscore.getAttribute("SCOREDESC").getString();
			if (scoreDesc == null) scoreDesc = "";
		}
	}
	
	
	protected String getContent(InputStream is) throws Exception{
		byte[] bytes = FormatDocHelp.getBytes(is);
		String sContent = new String(bytes, charset);
		// quoteReplacement keeps a "$" or "\" in the stored score literal instead of being read as
		// a group reference.
		sContent = sContent.replaceAll("#\\{score\\}", Matcher.quoteReplacement(score));
		sContent = sContent.replaceAll("#\\{desc\\}", Matcher.quoteReplacement(scoreDesc));
		// The same save button markup is inserted into whichever template contains #{button}.
		sContent = sContent.replaceAll("#\\{button\\}", new Button("保存","保存","saveScore()").getHtmlText());
		return sContent;
	}

}
