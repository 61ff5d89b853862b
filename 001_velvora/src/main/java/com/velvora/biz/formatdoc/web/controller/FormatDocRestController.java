/*
 * Serves the POST endpoints under /FormatDoc/Manage that manage the formatted report of one
 * object, identified by ObjectType, ObjectNo and DocID. Most handlers read these from the JSON
 * message body and resolve the DocID through FormatToolManager.getTrueDocId. They then get an
 * IFormatTool and call one operation on it: create or refresh, delete, or generate a file, PDF or
 * Word copy. The PDF and Word copies are registered through BizFileComp and answered with their
 * file number. Section handlers find a FORMATDOC_DATA row through its FORMATDOC_RECORD by DirID,
 * then load it as FormatDocData to show, save or score it. Every result is wrapped in a
 * ServiceMessage.
 */
package com.velvora.biz.formatdoc.web.controller;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.json.Json;
import com.velvora.awe.common.BizFileComp;
import com.velvora.awe.control.model.Page;
import com.velvora.awe.web.controller.ControllerBase;
import com.velvora.biz.formatdoc.model.FormatDocConfig;
import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.model.FormatDocHelp;
import com.velvora.biz.formatdoc.model.FormatToolManager;
import com.velvora.biz.formatdoc.model.HtmlDataConvertor;
import com.velvora.biz.formatdoc.model.IFormatDocData;
import com.velvora.biz.formatdoc.model.IFormatTool;
import com.velvora.biz.formatdoc.model.score.ScoreHandler;
import com.velvora.context.ASUser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/FormatDoc/Manage")
public class FormatDocRestController extends ControllerBase  {
	
	/**
	 * Deletes the object's report; no excluded directory ids are passed to getFormatTool here.
	 */
	@RequestMapping(value="/deletedata.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> deleteData(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		String sDocID = body.getString("DocID");
		String sObjectNo = body.getString("ObjectNo");
		String sObjectType = body.getString("ObjectType");
		
		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, null);
		formatTool.deleteDocument(sDocID,sObjectType,sObjectNo);
		
		return ServiceMessage.getOKMessage("SUCCESS");
	}
	
	@RequestMapping(value="/adddata.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> addData(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Page CurPage = new Page(request); //页面
		ASUser CurUser = CurPage.getUser(); //用户
		
		Json body = this.messageBody(sm);
		String sDocID = body.getString("DocID");
		String sObjectNo = body.getString("ObjectNo");
		String sObjectType = body.getString("ObjectType");
		String sExcludeDirIds = body.getString("ExcludeDirIds");
		
		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, sExcludeDirIds);
		// A first call creates the report and later calls refresh it, so the endpoint can be
		// called repeatedly.
		if(!formatTool.existDocument(CurUser, sDocID, sObjectType, sObjectNo)){
			formatTool.newDocument(CurUser,sDocID,sObjectNo,sObjectType);
		}else{
			formatTool.refreshDocument(CurUser,sDocID,sObjectType,sObjectNo);
		}
		
		return ServiceMessage.getOKMessage("SUCCESS");
	}
	
	@RequestMapping(value="/checkcomplete.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> checkFormatDoc(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		
		Json body = this.messageBody(sm);
		String objectType = body.getString("ObjectType");
		String objectNo = body.getString("ObjectNo");
		String docID = body.getString("DocID");
		docID = FormatToolManager.getDocId(objectType, objectNo, docID);
		
		boolean flag = true;
		// Sections are the FORMATDOC_DATA rows whose RelativeSerialNo points at the object's
		// FORMATDOC_RECORD. A section counts as filled only when its CONTENTLENGTH is nonzero.
		String sQuery = "select O.CONTENTLENGTH from O,jbo.app.FORMATDOC_RECORD FR "
				 		+" WHERE O.RelativeSerialNo=FR.SerialNo "
				 					+"and FR.ObjectType=:ObjectType and FR.ObjectNo=:ObjectNo and FR.DocID=:DocID "
				 		+" order by O.DirID";
 		List<BizObject> list=JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DATA", sQuery)
 				.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).setParameter("DocID", docID)
 				.getResultList(false);
		// The report is complete only if it has at least one section and none has CONTENTLENGTH 0.
		// Lengths 120 and 0 give notComplete, and so does an empty result.
		if(list.size()==0){
			return ServiceMessage.getOKMessage("notComplete");
		}else{
			for(BizObject bo:list){
				if(bo.getAttribute("CONTENTLENGTH").getInt()==0){
					flag = false;
					break;
				}
			}
			return ServiceMessage.getOKMessage(flag?"complete":"notComplete");
		}
	}
	
	@RequestMapping(value="/produceFile.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> produceFile(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Page CurPage = new Page(request); //页面
		ASUser CurUser = CurPage.getUser(); //用户

		Json body = this.messageBody(sm);
		String sObjectType = body.getString("ObjectType");
		String sObjectNo = body.getString("ObjectNo");
		String sDocID = body.getString("DocID");
		String sExcludeDirIds = body.getString("ExcludeDirIds");

		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, sExcludeDirIds);
		FormatDocConfig config = new FormatDocConfig(request);
		// The file is written under the work document path from the request's FormatDocConfig. Its
		// name is sent back as is, without a file record.
		String fileName = formatTool.genDocument(config, sDocID, CurUser, sObjectNo,sObjectType,config.getWorkDocSavePath());
		return ServiceMessage.getOKMessage(fileName);
	}
	
	@RequestMapping(value="/refreshData.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> refreshData(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Page CurPage = new Page(request); //页面
		ASUser CurUser = CurPage.getUser(); //用户
		
		Json body = this.messageBody(sm);
		String sObjectType = body.getString("ObjectType");
		String sObjectNo = body.getString("ObjectNo");
		String sDocID = body.getString("DocID");
		String sTypeNo = body.getString("TypeNo");
		 
		// The DocID is resolved only when TypeNo is sent; otherwise the posted DocID is used as it
		// is.
		if(sTypeNo!=null && sTypeNo.length()>0){
			sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		}
		// A newly created report always answers "true". An existing one is refreshed and answers
		// "false" only when refreshDocumentData reports failure.
		String result = "true";
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, null);
		if(!formatTool.existDocument(CurUser, sDocID, sObjectType, sObjectNo)){
			formatTool.newDocument(CurUser,sDocID,sObjectNo,sObjectType);
		}else{
			FormatDocConfig fconfig = new FormatDocConfig(request);
			formatTool.refreshDocument(CurUser,sDocID,sObjectType,sObjectNo);
			if(formatTool.refreshDocumentData(sDocID,sObjectNo,sObjectType,fconfig)==false){
				result = "false";
			}
		}
		
		return ServiceMessage.getOKMessage(result);
	} 
	
	@RequestMapping(value="/producePdf.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> producePdf(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		String sObjectType = body.getString("ObjectType");
		String sObjectNo = body.getString("ObjectNo");
		String sDocID = body.getString("DocID");
		String sExcludeDirIds = body.getString("ExcludeDirIds");
		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, sExcludeDirIds);
		
		String sPdfFileName = formatTool.genPdf(new FormatDocConfig(request),sDocID,sObjectNo,sObjectType);
		// An empty name from genPdf is refused with a failed message, and no file record is made.
		if("".equals(sPdfFileName)){
			return ServiceMessage.getFailedMessage("格式化报告未保存！");
		}
		
		// The catalog JSON records the action, object and report behind the file.
		// createOrUpdateRecord returns the file number sent to the client.
		Json cataJson = Json.createObject().putElement("ActionType", "producePdf").putElement("ObjectType", sObjectType)
				.putElement("ObjectNo", sObjectNo).putElement("DocID", sDocID);
		String fileNo = BizFileComp.createOrUpdateRecord(sPdfFileName, "格式化报告生成pdf文件", Json.encode(cataJson), "false");
		
		return ServiceMessage.getOKMessage(fileNo);
	} 
	@RequestMapping(value="/produceWord.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> produceWord(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		String sObjectType = body.getString("ObjectType");
		String sObjectNo = body.getString("ObjectNo");
		String sDocID = body.getString("DocID");
		String sExcludeDirIds = body.getString("ExcludeDirIds");
		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		IFormatTool formatTool = FormatToolManager.getFormatTool(sDocID, sExcludeDirIds);
		
		//需要先取得html文档的地址，然后复制到同一目录并改名为.doc文件
		String sHtmlFileName = formatTool.getFullFileName(sDocID,sObjectNo,sObjectType); 
		// The Word copy sits beside the HTML file with its extension swapped, so "/x/rpt.html"
		// becomes "/x/rpt.doc". The path must contain a dot, or substring(0, -1) throws.
		String wordFileName = sHtmlFileName.substring(0, sHtmlFileName.lastIndexOf("."))+".doc";
		// The HTML bytes are copied unchanged in 100 KB chunks. FileOutputStream overwrites an
		// earlier .doc, and try-with-resources closes both streams even when the copy fails.
		try(InputStream is= new FileInputStream(sHtmlFileName);
			OutputStream os = new FileOutputStream(wordFileName))
		{
			byte[] buffer = new byte[1024*100];
			int count = -1;
			while((count=is.read(buffer))!=-1){
				os.write(buffer, 0, count);
			}
		}
		
		Json cataJson = Json.createObject().putElement("ActionType", "produceWord").putElement("ObjectType", sObjectType)
				.putElement("ObjectNo", sObjectNo).putElement("DocID", sDocID);
		String fileNo = BizFileComp.createOrUpdateRecord(wordFileName, "格式化报告生成word文件", Json.encode(cataJson), "false");
		
		return ServiceMessage.getOKMessage(fileNo);
	} 
	
	@RequestMapping(value = "/HtmlData/change2XML.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> changeHtmlData2xml(HttpServletRequest request, @RequestBody ServiceMessage<?> sm) throws Exception
	{
		FormatDocConfig fconfig = new FormatDocConfig(request);
		// Converts stored section data through HtmlDataConvertor using the request's database
		// connection; the posted message body is not read.
		boolean result = HtmlDataConvertor.changeHtmlData2xml(fconfig, this.getSqlca(request));
		return ServiceMessage.getOKMessage(result?"转换成功":"转换失败");
	}

	@RequestMapping(value = "/HtmlData/change2DB.serv", method = RequestMethod.POST)
	@SuppressWarnings("unchecked")
	public ServiceMessage<?> changeHtmlData2DB(HttpServletRequest request, @RequestBody ServiceMessage<?> sm) throws Exception
	{
		FormatDocConfig fconfig = new FormatDocConfig(request);
		// Converts stored section data into the database through HtmlDataConvertor; success or
		// failure is answered as text.
		boolean result = HtmlDataConvertor.changeHtmlData2DB(fconfig, this.getSqlca(request));
		return ServiceMessage.getOKMessage(result?"转换成功":"转换失败");
	}

	/** 章节的数据流水号: the FORMATDOC_DATA row of section DirID in the object's report. */
	private static String getDataSerialNo(String sDocID, String sObjectType, String sObjectNo, String sDirID) throws Exception {
		// Looks the section up under the resolved DocID. A null result from getSingleResult
		// becomes an exception naming the DirID.
		sDocID = FormatToolManager.getTrueDocId(sObjectType, sObjectNo, sDocID);
		BizObject bo = JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DATA", "select O.SerialNo from O,jbo.app.FORMATDOC_RECORD FR "
				+ " WHERE O.RelativeSerialNo=FR.SerialNo and FR.ObjectType=:ObjectType and FR.ObjectNo=:ObjectNo and FR.DocID=:DocID and O.DirID=:DirID")
				.setParameter("ObjectType", sObjectType).setParameter("ObjectNo", sObjectNo).setParameter("DocID", sDocID).setParameter("DirID", sDirID)
				.getSingleResult(false);
		if (bo == null)
			throw new Exception("格式化报告中找不到章节DirID=" + sDirID);
		return bo.getAttribute("SerialNo").getString();
	}

	/**
	 * Loads the section through getFDDataObject for the current user, with FormatDocData's package
	 * name and a FormatDocConfig built from the request. A missing row and a failed load both end
	 * in an exception, so callers always receive a section.
	 */
	private static FormatDocData getSection(HttpServletRequest request, String sDocID, String sObjectType, String sObjectNo, String sDirID) throws Exception {
		String sSerialNo = getDataSerialNo(sDocID, sObjectType, sObjectNo, sDirID);
		FormatDocData data = (FormatDocData) FormatDocHelp.getFDDataObject(sSerialNo, new Page(request).getUser().getUserID(),
				FormatDocData.class.getPackage().getName(), new FormatDocConfig(request));
		if (data == null)
			throw new Exception("格式化报告章节" + sSerialNo + "无法打开");
		return data;
	}

	/** 章节页面: the section's HTML for Method 1 (edit, with its validation script) or 3 (preview). */
	@RequestMapping(value="/showdata.serv", method = RequestMethod.POST)
	public ServiceMessage<?> showData(HttpServletRequest request,
			@RequestBody ServiceMessage<?> sm) throws Exception {
		Json body = this.messageBody(sm);
		// Method is passed to getHtml unchanged, so the client chooses which view is built.
		FormatDocData data = getSection(request, body.getString("DocID"), body.getString("ObjectType"), body.getString("ObjectNo"), body.getString("DirID"));
		return ServiceMessage.getOKMessage(data.getHtml(body.getString("Method")));
	}

	/** 保存章节: form frmFDDataContent posted with DocID, ObjectType, ObjectNo and DirID; refused with the failed rules. */
	@RequestMapping(value="/savedata.serv", method = RequestMethod.POST)
	public ServiceMessage<?> saveData(HttpServletRequest request) throws Exception {
		// This handler receives a posted form, so its keys come from request parameters rather
		// than a JSON body.
		FormatDocData data = getSection(request, request.getParameter("DocID"), request.getParameter("ObjectType"),
				request.getParameter("ObjectNo"), request.getParameter("DirID"));
		// a section the user never saved is built afresh, without the rules its edit view loads
		if (data.getValidRules().isEmpty())
			data.getHtml(IFormatDocData.FDDATA_DISPLAY);
		// A non-empty message from checkInput refuses the save, and fillObject, which copies the
		// form into the section, is then never reached.
		String sMessage = data.checkInput(request);
		if (sMessage.length() > 0)
			return ServiceMessage.getFailedMessage(sMessage);
		data.fillObject(request);
		return data.saveObject(true) ? ServiceMessage.getOKMessage("SUCCESS") : ServiceMessage.getFailedMessage("格式化报告章节保存失败！");
	}

	/** 章节评分: Method 7 edit, 9 save (score, desc), otherwise read only; posted like savedata. */
	@RequestMapping(value="/score.serv", method = RequestMethod.POST)
	public ServiceMessage<?> score(HttpServletRequest request) throws Exception {
		String sSerialNo = getDataSerialNo(request.getParameter("DocID"), request.getParameter("ObjectType"),
				request.getParameter("ObjectNo"), request.getParameter("DirID"));
		ScoreHandler handler = FormatDocHelp.getScoreHandler(sSerialNo);
		String sMethod = request.getParameter("Method");
		// SAVESCORE is tested before SCORE. Any other Method, including none, gets the read-only
		// view.
		if (IFormatDocData.FDDATA_SAVESCORE.equals(sMethod))
			return ServiceMessage.getOKMessage(handler.createSaveContent(request, sSerialNo));
		if (IFormatDocData.FDDATA_SCORE.equals(sMethod))
			return ServiceMessage.getOKMessage(handler.createEditContent(request, sSerialNo));
		return ServiceMessage.getOKMessage(handler.createReadonlyContent(request, sSerialNo));
	}
}
