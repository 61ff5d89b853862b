/*
 * Keeps the stored reports of the format-document engine and writes their files. newDocument
 * creates a FORMATDOC_RECORD row and one FORMATDOC_DATA row per applicable section in one
 * transaction. refreshDocument brings those rows back in line with FORMATDOC_DEF, and
 * refreshDocumentData rebuilds their content through FormatDocHelp. genDocument,
 * exportOfflineDocument and genPdf all render through renderSections, and genPdf hands the joined
 * HTML to HtmlPdfConvertor. Section choice goes through isExcluded and isApplicable, and every
 * file path comes from getDocumentBase, so the path getters match what the writers produce.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.Configure;
import com.velvora.awe.common.pdf.HtmlPdfConvertor;
import com.velvora.awe.common.pdf.css.DefaultOuterCssParser;
import com.velvora.awe.common.pdf.watermark.IWaterMark;
import com.velvora.awe.common.pdf.watermark.PictureWaterMark;
import com.velvora.context.ASUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 默认的文档生成工具
 * <p>A report is one FORMATDOC_RECORD row per (DOCID, OBJECTTYPE, OBJECTNO) and one FORMATDOC_DATA
 * row per section (DIR) of FORMATDOC_DEF; section content is built lazily by
 * FormatDocHelp.getFDDataObject. The generated file of a report is
 * &lt;WorkDocSavePath&gt;/formatdoc/&lt;DOCID&gt;/&lt;record SERIALNO&gt;.html, with the PDF (.pdf), the Word
 * copy (.doc) and the offline export (_offline.html) beside it. The PDF is written in the font file of
 * setting PdfFontFile, with the watermark image found under the web root or, failing that, shipped
 * on the class path under META-INF/resources (the web resources of the program).</p>
 */
public class DefaultFormatTool implements IFormatTool {
	/**
	 * Shared by all instances and threads. The atomic increment keeps serial numbers made in the
	 * same millisecond apart, up to 10000 of them.
	 */
	private static final AtomicInteger sequence = new AtomicInteger();

	/**
	 * Comma-separated DIRIDs that every query of this tool leaves out; null excludes nothing. It
	 * is set through the setter after construction.
	 */
	protected String excludeDirIds;

	public DefaultFormatTool() {
	}

	public void setExcludeDirIds(String excludeDirIds) {
		this.excludeDirIds = excludeDirIds;
	}

	/** 是否为排除的DIR (comma-separated list, blanks and quotes ignored) */
	protected boolean isExcluded(String dirId) {
		// Each entry loses its single and double quotes and is trimmed, and the DIRID is trimmed
		// too. So a list written as '01','02' or as " 01 " excludes DIRID 01.
		if (excludeDirIds == null || dirId == null)
			return false;
		for (String s : excludeDirIds.split(",")) {
			if (s.replace("'", "").replace("\"", "").trim().equals(dirId.trim()))
				return true;
		}
		return false;
	}

	/**
	 * ControlFilter: whether a section of FORMATDOC_DEF applies to the object. Every section applies
	 * here; a tool for a document type with conditional sections overrides this.
	 */
	protected boolean isApplicable(BizObject def, String objectType, String objectNo) {
		// Both getDefs and refreshDocument call this. An override therefore decides which sections
		// a report gets and which stored ones it keeps.
		return true;
	}

	/** Fallback package of the template classes when neither DEF nor CATALOG names one. */
	protected String getParentPackageName() {
		// This is the package of the runtime class, so a subclass in another package gets its own
		// package.
		return getClass().getPackage().getName();
	}

	/** 新流水号: yyyyMMdd + time of day + sequence, as disk storage files sections by date. */
	protected static String newSerialNo() {
		// The result is 17 digits of date and time, then the counter modulo 10000 padded to four
		// digits, 21 characters in all. For example, a counter at 10001 gives the suffix 0001.
		// deleteDocument reads characters 0-4, 4-6 and 6-8 as year, month and day folders.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", sequence.incrementAndGet() % 10000);
	}

	private static String today() {
		// INPUTDATE, UPDATEDATE and SAVEDATE all hold this yyyy/MM/dd form.
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	protected BizObject getRecord(String docid, String objectType, String objectNo) throws JBOException {
		// getSingleResult(false) gives null when no row matches, and every caller reads null as
		// "no report for this object".
		return JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_RECORD", "DOCID=:DOCID and OBJECTTYPE=:OBJECTTYPE and OBJECTNO=:OBJECTNO")
				.setParameter("DOCID", docid).setParameter("OBJECTTYPE", objectType).setParameter("OBJECTNO", objectNo)
				.getSingleResult(false);
	}

	/** Sections of the document that apply to the object and are not excluded, by DIRID. */
	protected List<BizObject> getDefs(String docid, String objectType, String objectNo) throws JBOException {
		List<BizObject> result = new ArrayList<BizObject>();
		// Rows come ordered by DIRID. Excluded or inapplicable sections get no row from this tool,
		// since newDocument and refreshDocument insert only what this returns.
		for (BizObject def : JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DEF", "DOCID=:DOCID order by DIRID")
				.setParameter("DOCID", docid).getResultList(false)) {
			if (!isExcluded(def.getAttribute("DIRID").getString()) && isApplicable(def, objectType, objectNo))
				result.add(def);
		}
		return result;
	}

	/** Stored sections of a report by DIRID, without excluded ones (and only locateDirIds when given). */
	protected List<BizObject> getSections(String recordSerialNo, String locateDirIds) throws JBOException {
		// A blank or null list keeps all sections. Otherwise a semicolon list such as "01; 03"
		// becomes [01, 03] and only those DIRIDs are kept. An excluded DIRID stays out even when
		// it is listed.
		List<String> locate = locateDirIds == null || locateDirIds.trim().length() == 0 ? null
				: Arrays.asList(locateDirIds.trim().split("\\s*;\\s*"));
		List<BizObject> result = new ArrayList<BizObject>();
		for (BizObject data : JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DATA", "RELATIVESERIALNO=:RELATIVESERIALNO order by DIRID")
				.setParameter("RELATIVESERIALNO", recordSerialNo).getResultList(false)) {
			String dirId = data.getAttribute("DIRID").getString();
			if (!isExcluded(dirId) && (locate == null || locate.contains(dirId)))
				result.add(data);
		}
		return result;
	}

	private void insertSection(BizObjectManager dm, String recordSerialNo, String docid, BizObject def) throws JBOException {
		BizObject data = dm.newObject();
		// A new section starts with CONTENTLENGTH 0 and no stored content.
		data.setAttributeValue("SERIALNO", newSerialNo()).setAttributeValue("RELATIVESERIALNO", recordSerialNo)
				.setAttributeValue("DOCID", docid).setAttributeValue("DIRID", def.getAttribute("DIRID").getString())
				.setAttributeValue("DIRNAME", def.getAttribute("DIRNAME").getString()).setAttributeValue("CONTENTLENGTH", "0");
		dm.saveObject(data);
	}

	private static void touchRecord(String recordSerialNo, boolean saved) throws JBOException {
		// This runs as a query of its own, outside any transaction of the caller. With saved set,
		// SAVEDATE gets the same day as UPDATEDATE.
		JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_RECORD",
				"update O set UPDATEDATE=:UPDATEDATE" + (saved ? ", SAVEDATE=:UPDATEDATE" : "") + " where SERIALNO=:SERIALNO")
				.setParameter("UPDATEDATE", today()).setParameter("SERIALNO", recordSerialNo).executeUpdate();
	}

	public boolean newDocument(ASUser user, String docid, String objectNo, String objectType) throws JBOException {
		// An existing report counts as success and is left as it is. Its sections are not checked
		// against FORMATDOC_DEF here.
		if (getRecord(docid, objectType, objectNo) != null)
			return true;
		List<BizObject> defs = getDefs(docid, objectType, objectNo);
		// With no applicable section, false is returned before anything is written, so no record
		// exists without sections.
		if (defs.isEmpty())
			return false;
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		// The record and all its sections are saved in one transaction. A JBOException rolls back
		// both and is rethrown.
		try {
			BizObjectManager rm = JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_RECORD");
			BizObject record = rm.newObject();
			String serialNo = newSerialNo();
			record.setAttributeValue("SERIALNO", serialNo).setAttributeValue("DOCID", docid)
					.setAttributeValue("OBJECTTYPE", objectType).setAttributeValue("OBJECTNO", objectNo)
					.setAttributeValue("USERID", user == null ? null : user.getUserID())
					.setAttributeValue("ORGID", user == null ? null : user.getOrgID())
					.setAttributeValue("INPUTDATE", today()).setAttributeValue("UPDATEDATE", today());
			rm.saveObject(record);
			BizObjectManager dm = JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_DATA");
			for (BizObject def : defs)
				insertSection(dm, serialNo, docid, def);
			tx.commit();
			return true;
		} catch (JBOException e) {
			tx.rollback();
			throw e;
		}
	}

	public boolean refreshDocument(ASUser user, String docno, String objectType, String objectNo) {
		JBOTransaction tx = null;
		try {
			BizObject record = getRecord(docno, objectType, objectNo);
			if (record == null)
				return false;
			String serialNo = record.getAttribute("SERIALNO").getString();
			Map<String, BizObject> defs = new HashMap<String, BizObject>();
			// Unlike getDefs, this map ignores the exclusion list. A stored section whose DIRID is
			// excluded is therefore kept and renamed rather than deleted.
			for (BizObject def : JBOFactory.createBizObjectQuery("jbo.app.FORMATDOC_DEF", "DOCID=:DOCID").setParameter("DOCID", docno).getResultList(false)) {
				if (isApplicable(def, objectType, objectNo))
					defs.put(def.getAttribute("DIRID").getString(), def);
			}
			tx = JBOFactory.createJBOTransaction();
			BizObjectManager dm = JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_DATA");
			List<String> present = new ArrayList<String>();
			for (BizObject data : dm.createQuery("RELATIVESERIALNO=:RELATIVESERIALNO").setParameter("RELATIVESERIALNO", serialNo).getResultList(false)) {
				String dirId = data.getAttribute("DIRID").getString();
				BizObject def = defs.get(dirId);
				if (def == null) {
					// The section's DEF is gone or no longer applies, so its row is deleted.
					dm.createQuery("delete from O where SERIALNO=:SERIALNO").setParameter("SERIALNO", data.getAttribute("SERIALNO").getString()).executeUpdate();
				} else {
					// A kept section takes the current DIRNAME of its DEF; its content is left
					// unchanged.
					dm.createQuery("update O set DIRNAME=:DIRNAME where SERIALNO=:SERIALNO").setParameter("DIRNAME", def.getAttribute("DIRNAME").getString())
							.setParameter("SERIALNO", data.getAttribute("SERIALNO").getString()).executeUpdate();
					present.add(dirId);
				}
			}
			// getDefs does apply the exclusions, so an excluded DIRID that was never stored is not
			// added now.
			for (BizObject def : getDefs(docno, objectType, objectNo)) {
				if (!present.contains(def.getAttribute("DIRID").getString()))
					insertSection(dm, serialNo, docno, def);
			}
			// Unlike touchRecord, this runs inside the transaction, so the date changes only when
			// the section changes commit.
			JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_RECORD").createQuery("update O set UPDATEDATE=:UPDATEDATE where SERIALNO=:SERIALNO")
					.setParameter("UPDATEDATE", today()).setParameter("SERIALNO", serialNo).executeUpdate();
			tx.commit();
			return true;
		} catch (JBOException e) {
			// Any JBOException ends in false, including one in the reads before the transaction;
			// tx is still null then and nothing is rolled back. A failed rollback is only logged.
			ARE.getLog(getClass()).error("refreshDocument " + docno + "/" + objectType + "/" + objectNo + " failed", e);
			try {
				if (tx != null)
					tx.rollback();
			} catch (JBOException e1) {
				ARE.getLog(getClass()).error(e1);
			}
			return false;
		}
	}

	public boolean refreshDocumentData(String docNo, String objectNo, String objectType, FormatDocConfig config) {
		return refreshDocumentData(docNo, objectNo, objectType, config, null);
	}

	public boolean refreshDocumentData(String docNo, String objectNo, String objectType, FormatDocConfig config, String locatesectionids) {
		try {
			BizObject record = getRecord(docNo, objectType, objectNo);
			if (record == null)
				return false;
			boolean result = true;
			for (BizObject data : getSections(record.getAttribute("SERIALNO").getString(), locatesectionids)) {
				String dataSerialNo = data.getAttribute("SERIALNO").getString();
				// One failing section does not stop the rest. A null object, a false
				// forceRefreshObject or a RuntimeException each make the result false while the
				// loop goes on.
				try {
					IFormatDocData obj = FormatDocHelp.getFDDataObject(dataSerialNo, getParentPackageName(), config);
					if (obj == null || !obj.forceRefreshObject())
						result = false;
				} catch (RuntimeException e) {
					ARE.getLog(getClass()).error("refresh of section " + dataSerialNo + " failed", e);
					result = false;
				}
			}
			// UPDATEDATE is set even when some sections failed; SAVEDATE is left alone.
			touchRecord(record.getAttribute("SERIALNO").getString(), false);
			return result;
		} catch (JBOException e) {
			ARE.getLog(getClass()).error("refreshDocumentData " + docNo + "/" + objectType + "/" + objectNo + " failed", e);
			return false;
		}
	}

	public boolean existDocument(ASUser user, String docno, String objectType, String objectNo) throws JBOException {
		return getRecord(docno, objectType, objectNo) != null;
	}

	/** Every section is readable (no permission data); the first kept DIRID, or null. */
	public String getFirstNodeID(ASUser user, String docno, String objectType, String objectNo) throws JBOException {
		BizObject record = getRecord(docno, objectType, objectNo);
		if (record == null)
			return null;
		// With sections 01 and 02 stored and 01 excluded, the first kept section in DIRID order is
		// 02, which is what gets returned.
		List<BizObject> sections = getSections(record.getAttribute("SERIALNO").getString(), null);
		return sections.isEmpty() ? null : sections.get(0).getAttribute("DIRID").getString();
	}

	public void deleteDocument(String docno, String objectType, String objectNo) throws JBOException {
		// The save path is read once, before the transaction. When it is null, only the rows are
		// removed.
		String root = getWorkDocSavePath();
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		try {
			BizObjectManager rm = JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_RECORD");
			BizObjectManager dm = JBOFactory.getBizObjectManager(tx, "jbo.app.FORMATDOC_DATA");
			for (BizObject record : rm.createQuery("DOCID=:DOCID and OBJECTTYPE=:OBJECTTYPE and OBJECTNO=:OBJECTNO").setParameter("DOCID", docno)
					.setParameter("OBJECTTYPE", objectType).setParameter("OBJECTNO", objectNo).getResultList(false)) {
				String serialNo = record.getAttribute("SERIALNO").getString();
				for (BizObject data : dm.createQuery("RELATIVESERIALNO=:RELATIVESERIALNO").setParameter("RELATIVESERIALNO", serialNo).getResultList(false)) {
					String s = data.getAttribute("SERIALNO").getString();
					// Disk-stored section content lives at htmldata/yyyy/MM/dd/<serial>.htm, with
					// the folders taken from the first 8 characters of the section serial; a
					// shorter serial is skipped. These deletes happen at once, and a later
					// rollback does not bring the files back.
					if (root != null && s.length() >= 8)
						new File(root + "/htmldata/" + s.substring(0, 4) + "/" + s.substring(4, 6) + "/" + s.substring(6, 8) + "/" + s + ".htm").delete();
				}
				// The sections are deleted before their record.
				dm.createQuery("delete from O where RELATIVESERIALNO=:RELATIVESERIALNO").setParameter("RELATIVESERIALNO", serialNo).executeUpdate();
				rm.createQuery("delete from O where SERIALNO=:SERIALNO").setParameter("SERIALNO", serialNo).executeUpdate();
				if (root != null) {
					String base = getDocumentBase(root, docno, serialNo);
					// These are the four files getDocumentBase names for the report. File.delete
					// returns false for any that was never written, and that result is not
					// checked.
					for (String ext : new String[] { ".html", ".pdf", ".doc", "_offline.html" })
						new File(base + ext).delete();
				}
			}
			tx.commit();
		} catch (JBOException e) {
			tx.rollback();
			throw e;
		}
	}

	public String genPdf(FormatDocConfig config, String docid, String objectNo, String objectType) throws Exception {
		BizObject record = getRecord(docid, objectType, objectNo);
		// An empty string comes back both when there is no record and when every section rendered
		// to nothing.
		if (record == null)
			return "";
		List<IFormatDocData> objects = new ArrayList<IFormatDocData>();
		String body = renderSections(config, record, "", IFormatDocData.FDDATA_EXPORT, objects);
		if (body.length() == 0)
			return "";
		List<IWaterMark> marks = new ArrayList<IWaterMark>();
		// A non-empty body means renderSections added at least one object, so objects.get(0)
		// exists here. Only that first rendered section supplies the watermark.
		String image = objects.get(0) instanceof FormatDocData ? ((FormatDocData) objects.get(0)).getWatermark() : null;
		if (image != null && image.length() > 0) {
			// The image path is appended as it stands to the web root and to META-INF/resources. A
			// file under the physical root is used first, then the class-path copy; with neither,
			// no watermark is drawn.
			URL shipped = getClass().getClassLoader().getResource("META-INF/resources" + image);
			if (config.getPhysicalRootPath() != null && new File(config.getPhysicalRootPath() + image).isFile())
				marks.add(new PictureWaterMark(config.getPhysicalRootPath() + image));
			else if (shipped != null)
				marks.add(new PictureWaterMark(shipped.toString()));
		}
		// The PDF goes under config's WorkDocSavePath, and mkdirs creates formatdoc/<DOCID> when
		// it is missing.
		File pdf = new File(getDocumentBase(config.getWorkDocSavePath(), docid, record.getAttribute("SERIALNO").getString()) + ".pdf");
		pdf.getParentFile().mkdirs();
		// The charset goes into the meta tag and also to the converter, which reads linked style
		// sheets with it.
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + config.getCharset() + "\"></head><body>\n" + body
				+ "</body></html>";
		try (OutputStream os = new FileOutputStream(pdf)) {
			// The font is the file named by the setting PdfFontFile; when that is blank, the
			// converter falls back to Helvetica.
			HtmlPdfConvertor.convert(html, config.getCharset(), Configure.getInstance().getConfigure("PdfFontFile"), new DefaultOuterCssParser(),
					marks.toArray(new IWaterMark[0]), os);
		}
		return pdf.getAbsolutePath();
	}

	public String genDocument(FormatDocConfig config, String docid, ASUser user, String objectNo, String objectType, String folderPath) throws JBOException {
		BizObject record = getRecord(docid, objectType, objectNo);
		if (record == null)
			return "";
		String serialNo = record.getAttribute("SERIALNO").getString();
		// Sections are rendered as preview with the user's ID, or an empty ID when there is no
		// user.
		String body = renderSections(config, record, user == null ? "" : user.getUserID(), IFormatDocData.FDDATA_PREVIEW, null);
		String file = writeHtml(config, getDocumentBase(folderPath, docid, serialNo) + ".html", docid, body);
		// Only genDocument sets SAVEDATE; the offline export leaves the record's dates unchanged.
		touchRecord(serialNo, true);
		return file;
	}

	/** Writes the preview of every kept section; the path equals getOfflineFilePath. */
	public String exportOfflineDocument(FormatDocConfig config, String docid, ASUser user, String objectType, String objectNo, String folderPath) throws JBOException {
		BizObject record = getRecord(docid, objectType, objectNo);
		if (record == null)
			return "";
		String body = renderSections(config, record, user == null ? "" : user.getUserID(), IFormatDocData.FDDATA_PREVIEW, null);
		return writeHtml(config, getDocumentBase(folderPath, docid, record.getAttribute("SERIALNO").getString()) + "_offline.html", docid, body);
	}

	/** The file exportOfflineDocument writes when given the configured WorkDocSavePath. */
	public String getOfflineFilePath(String docid, String objectNo, String objectType) throws JBOException {
		return getFileName(docid, objectNo, objectType, "_offline.html");
	}

	/** The file genDocument writes when given the configured WorkDocSavePath. */
	public String getFullFileName(String docid, String objectNo, String objectType) throws JBOException {
		return getFileName(docid, objectNo, objectType, ".html");
	}

	private String getFileName(String docid, String objectNo, String objectType, String suffix) throws JBOException {
		BizObject record = getRecord(docid, objectType, objectNo);
		if (record == null)
			throw new JBOException("FORMATDOC_RECORD中找不到DOCID=" + docid + ",OBJECTTYPE=" + objectType + ",OBJECTNO=" + objectNo + "的记录");
		// This throws when no record exists, where the generators return "" instead.
		return getDocumentBase(getWorkDocSavePath(), docid, record.getAttribute("SERIALNO").getString()) + suffix;
	}

	protected static String getDocumentBase(String folderPath, String docid, String recordSerialNo) {
		// getAbsoluteFile and normalize give one form however folderPath is written. For example,
		// work/ with DOCID FD001 and serial S becomes <current dir>/work/formatdoc/FD001/S.
		// Because writers and path getters share this, their results compare equal.
		return new File(folderPath + "/formatdoc/" + docid + "/" + recordSerialNo).getAbsoluteFile().toPath().normalize().toString();
	}

	/** WorkDocSavePath from the configuration, without a request; null when it cannot be read. */
	protected static String getWorkDocSavePath() {
		// Any failure while reading the configuration is logged and gives null, not only a missing
		// setting.
		try {
			return FormatDocConfig.getWorkDocSavePath(Configure.getInstance());
		} catch (Exception e) {
			ARE.getLog(DefaultFormatTool.class).error("WorkDocSavePath无法获得", e);
			return null;
		}
	}

	/** The kept sections rendered with the method, one after the other; nothing for unstored ones. */
	protected String renderSections(FormatDocConfig config, BizObject record, String userId, String method, List<IFormatDocData> objects) throws JBOException {
		StringBuilder sb = new StringBuilder();
		// getSections is called without a locate list, so sections come in DIRID order with the
		// exclusions applied.
		for (BizObject data : getSections(record.getAttribute("SERIALNO").getString(), null)) {
			IFormatDocData obj = FormatDocHelp.getFDDataObject(data.getAttribute("SERIALNO").getString(), userId, getParentPackageName(), config);
			// A section that cannot be loaded is logged and left out; the others still render.
			if (obj == null) {
				ARE.getLog(getClass()).error("section " + data.getAttribute("SERIALNO").getString() + " cannot be loaded");
				continue;
			}
			String html = obj.getHtml(method, config.getCharset());
			// These two marker strings are logged as failures, but being non-empty they still go
			// into the output.
			if ("ERROR".equals(html) || "getHtml出错了".equals(html))
				ARE.getLog(getClass()).error("section " + obj.getDirID() + " of " + obj.getDocID() + " failed to render");
			// Each section is wrapped in div.fdsection with id dir_<DIRID>. Empty HTML adds
			// neither a div nor an entry in objects, so objects matches the divs in order.
			if (html.length() > 0) {
				sb.append("<div class=\"fdsection\" id=\"dir_").append(obj.getDirID()).append("\">\n").append(html).append("\n</div>\n");
				if (objects != null)
					objects.add(obj);
			}
		}
		return sb.toString();
	}

	private static String writeHtml(FormatDocConfig config, String path, String title, String body) throws JBOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// The DOCID serves as the title. The bytes are written in config's charset, the same one
		// the meta tag names.
		String html = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + config.getCharset() + "\">\n<title>"
				+ title + "</title>\n</head>\n<body>\n" + body + "</body>\n</html>\n";
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(html.getBytes(config.getCharset()));
		} catch (IOException e) {
			// An unknown charset raises UnsupportedEncodingException, which is an IOException, so
			// it also ends here as a JBOException.
			throw new JBOException("写文件" + path + "失败: " + e);
		}
		return file.getAbsolutePath();
	}
}
