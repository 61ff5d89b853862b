/*
 * Drives each FormatDocRestController endpoint through a standalone MockMvc as user u01 on the
 * DocType fixture, then checks the database tables, the written files and the returned text. Most
 * requests post a JSON envelope whose body field holds the report's keys. A form-posting helper
 * sends section fields as request parameters, and the score endpoint is called directly with a
 * hand-built request. Answers are unwrapped from the response's body field, falling back to its
 * message. Many tests start with adddata.serv, because the other endpoints need the report and its
 * sections to exist.
 */
package com.velvora.biz.formatdoc.web.controller;

import static com.example.fd.DocType.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.example.fd.DocType;
import com.example.fd.Sample01;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.velvora.are.ARE;
import com.velvora.biz.formatdoc.model.FormatDocHelp;
import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.model.FormatDocConfig;

/** Each endpoint of FormatDocRestController over MockMvc, on the document type of DocType. */
class FormatDocRestControllerTest {
	/**
	 * Left without its closing brace so each test can append more fields before adding "}".
	 */
	static final String BODY = "{\"DocID\":\"FDT1\",\"ObjectType\":\"Customer\",\"ObjectNo\":\"C0000001\"";
	/**
	 * Builds MockMvc around this one controller, with no application context.
	 */
	MockMvc mvc = MockMvcBuilders.standaloneSetup(new FormatDocRestController()).build();

	@BeforeEach
	void define() throws Exception {
		DocType.define();
	}

	/** Posts {"body":{...}} as user u01 and gives the response's body text (or the failure message). */
	String call(String path, String fields) throws Exception {
		// The fields go inside a {"body": ...} envelope.
		return text(post("/FormatDoc/Manage/" + path).param("UserID", "u01").contentType(MediaType.APPLICATION_JSON).content("{\"body\":" + fields + "}"));
	}

	/** Posts the form of section DirID of the report (the section page) with the fields name, value, ... */
	String form(String path, String dirId, String... fields) throws Exception {
		MockHttpServletRequestBuilder post = post("/FormatDoc/Manage/" + path).param("UserID", "u01").param("DocID", TYPE)
				.param("ObjectType", OBJTYPE).param("ObjectNo", OBJNO).param("DirID", dirId);
		// Fields come in name, value pairs; an odd count makes fields[i + 1] run past the end of
		// the array.
		for (int i = 0; i < fields.length; i += 2)
			post.param(fields[i], fields[i + 1]);
		return text(post);
	}

	String text(MockHttpServletRequestBuilder post) throws Exception {
		String text = mvc.perform(post).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		com.fasterxml.jackson.databind.JsonNode n = new ObjectMapper().readTree(text);
		// A null body means the call failed, so the message is returned instead and compared like
		// any other answer.
		return n.get("body").isNull() ? n.get("message").asText() : n.get("body").asText();
	}

	static FormatDocConfig config() {
		// Only the save path, with its ARE tags replaced, is given; the first three arguments are
		// empty.
		return new FormatDocConfig("", "", "", ARE.replaceARETags(ARE.getProperty("WorkDocSavePath")));
	}

	static String count(String where) throws Exception {
		return one("select count(*) from AWE_ERPT_DATA where " + where);
	}

	@Test
	void addDataCreatesTheReportAndRefreshesItAgainstChangedSections() throws Exception {
		assertEquals("SUCCESS", call("adddata.serv", BODY + "}"));
		assertEquals("1", one("select count(*) from FORMATDOC_RECORD where DOCID='FD001' and OBJECTNO='C0000001' and USERID='u01'"));
		// The first call makes one FORMATDOC_RECORD and two empty sections, each with a serial
		// number of at least eight characters.
		assertEquals("2", count("DOCID='FD001' and CONTENTLENGTH=0 and length(SERIALNO)>=8"));

		// The definition changes: section 02 is removed, 01 is renamed, and 03 is added.
		sql("delete from FORMATDOC_DEF where DIRID='02'", "update FORMATDOC_DEF set DIRNAME='Basics' where DIRID='01'",
				"insert into FORMATDOC_DEF(DOCID,DIRID,DIRNAME,HTMLFILENAME) values('FD001','03','Risk','formatdoc/FD001/Sample01.html')");
		// A second call keeps the single record but brings the sections in line with the
		// definition, names included.
		assertEquals("SUCCESS", call("adddata.serv", BODY + "}"));
		assertEquals("1", one("select count(*) from FORMATDOC_RECORD"));
		assertEquals("01 Basics,03 Risk", one("select listagg(DIRID||' '||DIRNAME, ',') within group (order by DIRID) from AWE_ERPT_DATA"));
	}

	@Test
	void addDataLeavesOutExcludedSections() throws Exception {
		// The excluded sections are passed as a quoted SQL list.
		call("adddata.serv", BODY + ",\"ExcludeDirIds\":\"'02'\"}");
		assertEquals("01", one("select listagg(DIRID, ',') from AWE_ERPT_DATA"));
	}

	@Test
	void deleteDataRemovesRecordSectionsAndFiles() throws Exception {
		call("adddata.serv", BODY + "}");
		// produceFile.serv answers with the path of the file it wrote, which deletedata.serv must
		// remove.
		String file = call("produceFile.serv", BODY + "}");
		assertEquals("SUCCESS", call("deletedata.serv", BODY + "}"));
		assertEquals("0", one("select count(*) from FORMATDOC_RECORD"));
		assertEquals("0", count("1=1"));
		assertFalse(new File(file).exists());
	}

	@Test
	void checkCompleteWantsEverySectionSavedByTheUser() throws Exception {
		// Asked before any report exists, the answer is still notComplete.
		assertEquals("notComplete", call("checkcomplete.serv", BODY + "}"));
		call("adddata.serv", BODY + "}");
		String first = one("select SERIALNO from AWE_ERPT_DATA where DIRID='01'");
		((FormatDocData) FormatDocHelp.getFDDataObject(first, "", config())).saveObject(true);
		// One saved section out of two is not enough.
		assertEquals("notComplete", call("checkcomplete.serv", BODY + "}"));
		String second = one("select SERIALNO from AWE_ERPT_DATA where DIRID='02'");
		((FormatDocData) FormatDocHelp.getFDDataObject(second, "", config())).saveObject(true);
		assertEquals("complete", call("checkcomplete.serv", BODY + "}"));
		assertEquals("2", count("SAVED='1'"));
	}

	@Test
	void produceFileWritesEveryKeptSectionFilledIn() throws Exception {
		call("adddata.serv", BODY + "}");
		// Here the excluded id is unquoted, and section 02 is still left out of the file.
		String file = call("produceFile.serv", BODY + ",\"ExcludeDirIds\":\"02\"}");
		String html = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		assertTrue(file.endsWith(".html") && html.contains("dir_01") && !html.contains("dir_02"), file);
		assertTrue(html.contains("<span>客户C0000001</span>") && html.contains("loan: 100") && html.contains("fee: 5"), html);
		// Every placeholder and every input control has been replaced by its value.
		assertFalse(html.contains("#{") || html.contains("<textarea") || html.contains("<input type=\"text\""), html);
		assertNotNull(one("select SAVEDATE from FORMATDOC_RECORD"));
	}

	@Test
	void refreshDataRebuildsSectionsFromCurrentData() throws Exception {
		// refreshData.serv builds the two sections even without a prior adddata.
		assertEquals("true", call("refreshData.serv", BODY + ",\"TypeNo\":\"1\"}"));
		assertEquals("2", count("1=1"));
		call("produceFile.serv", BODY + "}");
		// Replaces the fixture's data, so the next refresh draws loan 250 and no longer draws fee.
		Sample01.data = new String[][] { { "loan", "250" } };
		assertEquals("true", call("refreshData.serv", BODY + ",\"TypeNo\":\"1\"}"));
		String html = new String(Files.readAllBytes(new File(call("produceFile.serv", BODY + "}")).toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("loan: 250") && !html.contains("fee: 5"), html);
	}

	@Test
	void produceWordCopiesTheReportFileAndRegistersIt() throws Exception {
		call("adddata.serv", BODY + "}");
		String html = call("produceFile.serv", BODY + "}");
		String fileNo = call("produceWord.serv", BODY + "}");
		File doc = new File(html.replace(".html", ".doc"));
		assertArrayEquals(Files.readAllBytes(new File(html).toPath()), Files.readAllBytes(doc.toPath()));
		assertEquals(doc.getPath(), one("select FILEPATH from BIZ_FILE_RECORD where FILENO='" + fileNo + "'"));
	}

	@Test
	void htmlDataMovesBetweenTableAndFiles() throws Exception {
		// Sets a global property, so section content is kept in the HTMLDATA column.
		ARE.setProperty("WorkDocSaveMode", "Table");
		call("adddata.serv", BODY + "}");
		call("produceFile.serv", BODY + "}");
		assertEquals("0", count("HTMLDATA is null"));
		String serial = one("select SERIALNO from AWE_ERPT_DATA where DIRID='01'");
		// The file path is made from the serial number: htmldata/ followed by characters 0–4, 4–6
		// and 6–8, then the serial number with .htm.
		File htm = new File(ARE.replaceARETags(ARE.getProperty("WorkDocSavePath")) + "/htmldata/" + serial.substring(0, 4) + "/" + serial.substring(4, 6) + "/"
				+ serial.substring(6, 8) + "/" + serial + ".htm");
		assertFalse(htm.exists());
		// change2XML writes each section's HTMLDATA to its file, in an XML form whose root is the
		// class name.
		assertEquals("转换成功", call("HtmlData/change2XML.serv", "{}"));
		assertTrue(Files.readString(htm.toPath()).startsWith("<com.example.fd.Sample01>"));
		int length = Integer.parseInt(one("select CONTENTLENGTH from AWE_ERPT_DATA where SERIALNO='" + serial + "'"));
		// disk() switches the save mode, so this read comes from the file just written.
		assertEquals("客户C0000001", ((Sample01) FormatDocHelp.getExistedFDDataObject(serial, length, Sample01.class, disk())).getCustomerName());

		// With the column cleared, change2DB.serv has to bring the content back from the files.
		sql("update AWE_ERPT_DATA set HTMLDATA=null");
		assertEquals("转换成功", call("HtmlData/change2DB.serv", "{}"));
		assertEquals("0", count("HTMLDATA is null"));
		assertEquals("客户C0000001", ((Sample01) FormatDocHelp.getExistedFDDataObject(serial, length, Sample01.class, config())).getCustomerName());
	}

	@Test
	void producePdfRegistersThePdfOfTheReport() throws Exception {
		// Without a saved report, the answer is this message instead of a file number.
		assertEquals("格式化报告未保存！", call("producePdf.serv", BODY + "}"));
		DocType.withCharts();
		call("adddata.serv", BODY + "}");
		String fileNo = call("producePdf.serv", BODY + ",\"ExcludeDirIds\":\"02\"}");
		String path = one("select FILEPATH from BIZ_FILE_RECORD where FILENO='" + fileNo + "'");
		PdfReader pdf = new PdfReader(path);
		String text = new PdfTextExtractor(pdf).getTextFromPage(1);
		assertTrue(path.endsWith(".pdf") && text.contains("客户C0000001") && text.contains("图表"), text);
		// Page 1 carries three XObjects, which the message counts as the watermark and two charts.
		assertEquals(3, pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size(), "watermark and two charts");
	}

	@Test
	void showDataGivesTheSectionForEditOrPreviewWithItsCharts() throws Exception {
		DocType.withCharts();
		call("adddata.serv", BODY + "}");
		// Method 1 gives section 03 as an edit form; Method 3 gives a preview.
		String edit = call("showdata.serv", BODY + ",\"DirID\":\"03\",\"Method\":\"1\"}");
		assertTrue(edit.contains("<textarea name=\"remark\"") && edit.contains("_user_validator"), edit);
		// Splitting on the image prefix gives one more piece than there are images, so two charts
		// means a difference of two.
		assertEquals(2, edit.split("src=\"data:image/jpeg;base64,").length - 1, edit);
		String preview = call("showdata.serv", BODY + ",\"DirID\":\"01\",\"Method\":\"3\"}");
		assertTrue(preview.contains("<span>客户C0000001</span>") && !preview.contains("<textarea"), preview);
	}

	@Test
	void saveDataChecksThePostedFormAndSavesIt() throws Exception {
		// merge makes sure the Required validator exists whatever earlier rows hold.
		sql("merge into DATAOBJECT_VALIDATE(VALIDATORNAME,VALIDATORTYPE,ERRMSG) key(VALIDATORNAME) values('Required','Require','必须输入')",
				"insert into DATAOBJECT_COL_VALIDATE(DONO,COLNAME,VALIDATORNAME,ISINUSE) values('FD001@01','remark','Required','1')");
		call("adddata.serv", BODY + "}");
		// A remark of a single space fails Required, and nothing is saved.
		assertEquals("remark必须输入", form("savedata.serv", "01", "remark", " ", "grade", "A"));
		assertEquals("0", count("SAVED='1'"));
		// Sent along with the form fields as an extra CHARSET_CHECK parameter.
		assertEquals("SUCCESS", form("savedata.serv", "01", "remark", "稳健经营", "grade", "A", "CHARSET_CHECK", "安"));
		assertEquals("1", count("SAVED='1' and DIRID='01' and CONTENTLENGTH>0"));
		String preview = call("showdata.serv", BODY + ",\"DirID\":\"01\",\"Method\":\"3\"}");
		assertTrue(preview.contains("稳健经营") && preview.contains("⊙A"), preview);
		// A later save without remark fails again, so the rules stay with the stored section.
		assertEquals("remark必须输入", form("savedata.serv", "01", "grade", "B"), "the stored section keeps its rules");
	}

	@Test
	void scoreShowsAndSavesTheSectionScore() throws Exception {
		call("adddata.serv", BODY + "}");
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("classpath:META-INF/resources", null));
		for (String[] p : new String[][] { { "DocID", TYPE }, { "ObjectType", OBJTYPE }, { "ObjectNo", OBJNO }, { "DirID", "02" }, { "Method", "9" },
				{ "score", "85" }, { "desc", "良好" } })
			request.addParameter(p[0], p[1]);
		// Method 9 answers with a table holding the posted score and description, and both are
		// saved on section 02.
		assertTrue(((String) new FormatDocRestController().score(request).getBody()).matches("(?s).*<td>85</td>.*<td>良好</td>.*"));
		assertEquals("85 良好", one("select SCORE||' '||SCOREDESC from AWE_ERPT_DATA where DIRID='02'"));
		// Method 7 answers with an edit form prefilled with the stored score and a saveScore
		// button.
		request.setParameter("Method", "7");
		String edit = (String) new FormatDocRestController().score(request).getBody();
		assertTrue(edit.contains("value=\"85\"") && edit.contains("onclick=\"saveScore()\""), edit);
	}

	static FormatDocConfig disk() throws Exception {
		// Sets the global WorkDocSaveMode before building the config from an empty request.
		ARE.setProperty("WorkDocSaveMode", "disk");
		return new FormatDocConfig(new org.springframework.mock.web.MockHttpServletRequest());
	}
}
