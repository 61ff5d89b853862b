/*
 * Drives DefaultFormatTool, FormatDocHelp and Sample01 against the report store that DocType sets
 * up before each test, together with a fresh config. Each test creates the report through
 * newSection and loads a section. It then checks the rendered HTML, the stored rows and files, or
 * the tool's choice of sections.
 */
package com.velvora.biz.formatdoc.model;

import static com.example.fd.DocType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.example.fd.DocType;
import com.example.fd.Sample01;
import com.velvora.are.ARE;
import com.velvora.biz.formatdoc.tagconvertor.DisplayInputConvertor;
import com.velvora.biz.formatdoc.tagconvertor.PreViewInputConvertor;
import com.velvora.context.ASUser;

/** The rules under the report jobs: rendering, storage, section choice, document look-up, loops. */
class FormatDocEngineTest {
	FormatDocConfig config;

	@BeforeEach
	void define() throws Exception {
		DocType.define();
		config = new FormatDocConfig(new MockHttpServletRequest());
	}

	/**
	 * newDocument creates the report with sections 01 and 02, or returns true when the report is
	 * already there. The section serial is then read back from AWE_ERPT_DATA by DIRID.
	 */
	String newSection(String dirId) throws Exception {
		assertTrue(FormatToolManager.getFormatTool(DOCID, null).newDocument(ASUser.getUser("u01"), DOCID, OBJNO, OBJTYPE));
		return one("select SERIALNO from AWE_ERPT_DATA where DIRID='" + dirId + "'");
	}

	Sample01 load(String serial) {
		return (Sample01) FormatDocHelp.getFDDataObject(serial, "u01", "unused", config);
	}

	@Test
	void editAndPreviewRenderingAndTheSavedSectionReadBack() throws Exception {
		// This adds a Required rule on remark, which checkInput reports below.
		sql("merge into DATAOBJECT_VALIDATE(VALIDATORNAME,VALIDATORTYPE,ERRMSG) key(VALIDATORNAME) values('Required','Require','必须输入')",
				"insert into DATAOBJECT_COL_VALIDATE(DONO,COLNAME,VALIDATORNAME,ISINUSE) values('FD001@01','remark','Required','1')");
		String serial = newSection("01");
		Sample01 s = load(serial);
		String edit = s.getHtml(IFormatDocData.FDDATA_DISPLAY);
		assertTrue(edit.contains("value=\"客户C0000001\"") && edit.contains("display:\"") && edit.contains("_user_validator = {form:\"frmFDDataContent\""), edit);
		assertTrue(edit.matches("(?s).*value=\"B\"[^>]* checked.*") && !edit.matches("(?s).*value=\"A\"[^>]* checked.*"), edit);
		String preview = s.getHtml(IFormatDocData.FDDATA_PREVIEW);
		assertTrue(preview.contains("display:none") && preview.contains("○A") && preview.contains("⊙B"), preview);
		assertFalse(preview.contains("<input type=\"text\"") || preview.contains("<textarea"), preview);

		assertTrue(s.saveObject(true));
		Sample01 back = load(serial);
		assertNotNull(back, "a stored section holding validation rules loads again");
		assertEquals("B", back.getGrade());
		assertEquals(2, back.getValidRules().size());
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("customerName", "x".repeat(81));
		// customerName has 81 characters and remark is absent, so both messages come back, remark
		// first, joined by a newline.
		assertEquals("remark必须输入\ncustomerName您输入的值超过字数80", back.checkInput(request));
		request.setParameter("customerName", "ok");
		request.addParameter("remark", "fine");
		// With both fields valid, the result is the empty string.
		assertEquals("", back.checkInput(request));
	}

	@Test
	void diskModeSavesFilesTableModeSavesTheRow() throws Exception {
		String serial = newSection("01");
		load(serial);
		// In disk mode, the section file sits under year, month and day folders taken from the
		// first eight characters of its serial.
		File htm = new File(config.getWorkDocSavePath() + "/htmldata/" + serial.substring(0, 4) + "/" + serial.substring(4, 6) + "/"
				+ serial.substring(6, 8) + "/" + serial + ".htm");
		assertTrue(htm.isFile());
		assertTrue(FormatDocHelp.getExistedFDDataObject(serial, 1, Sample01.class, config).getHtml(IFormatDocData.FDDATA_PREVIEW).contains("客户C0000001"),
				"the first save's file reads back");
		assertNull(one("select HTMLDATA from AWE_ERPT_DATA where SERIALNO='" + serial + "'"));

		htm.delete();
		// After the switch, loading again puts the content into the HTMLDATA row and writes no
		// file.
		ARE.setProperty("WorkDocSaveMode", "Table");
		config = new FormatDocConfig(new MockHttpServletRequest());
		load(serial);
		assertFalse(htm.exists());
		assertNotNull(one("select HTMLDATA from AWE_ERPT_DATA where SERIALNO='" + serial + "'"));
		assertTrue(Integer.parseInt(one("select CONTENTLENGTH from AWE_ERPT_DATA where SERIALNO='" + serial + "'")) > 0);
	}

	@Test
	void titlesAndValuesWithRegexCharactersAreTakenAsText() throws Exception {
		sql("insert into FORMATDOC_NAME_MAP(DOCID,DIRID,ENNAME,CNNAME) values('FD001','01','customerName','客户名称(全称)')");
		Sample01 s = load(newSection("01"));
		// The parentheses in the mapped title and the $ in the value must be taken literally, not
		// as regex syntax or as group references.
		assertEquals("<b>客户C0000001</b>", FormatDocHelp.replaceTemplate("<b>#{客户名称(全称)}</b>", s.getTagRegex(), s));
		s.setGrade("US$");
		assertTrue(s.getHtml(IFormatDocData.FDDATA_DISPLAY).contains("truevalue=\"US$\""));
		String select = "<select name=\"cur\" truevalue=\"USD\"><option value=\"USD\">US$</option></select>";
		assertTrue(new DisplayInputConvertor(s).convert(select).contains(">US$</option>"));
		assertEquals("US$", new PreViewInputConvertor(s).convert(select));
	}

	@Test
	void excludedSectionsAreSkipped() throws Exception {
		newSection("01");
		// isExcluded trims " 01 ", so section 01 is skipped and 02 comes first.
		IFormatTool tool = FormatToolManager.getFormatTool(DOCID, " 01 ");
		assertEquals("02", tool.getFirstNodeID(null, DOCID, OBJTYPE, OBJNO));
		String html = tool.genDocument(config, DOCID, null, OBJNO, OBJTYPE, config.getWorkDocSavePath());
		// genDocument and getFullFileName both build the path through getDocumentBase, so they
		// give the same string.
		assertEquals(tool.getFullFileName(DOCID, OBJNO, OBJTYPE), html);
		String text = new String(java.nio.file.Files.readAllBytes(new File(html).toPath()), "UTF-8");
		assertTrue(text.contains("dir_02") && !text.contains("dir_01"), text);
	}

	@Test
	void aDocumentNeedsItsCatalogRow() throws Exception {
		Exception e = assertThrows(Exception.class, () -> FormatToolManager.getFormatTool("NOPE", null));
		assertTrue(e.getMessage().contains("找不到DOCID=NOPE"));
		e = assertThrows(Exception.class, () -> FormatToolManager.getTrueDocId(OBJTYPE, OBJNO, "NOTYPE"));
		assertTrue(e.getMessage().contains("DOCTYPE=NOTYPE"));
		assertEquals(DOCID, FormatToolManager.getTrueDocId(OBJTYPE, OBJNO, TYPE));
		// NOPE has no FORMATDOC_DEF rows, so newDocument returns false before it writes a record.
		assertFalse(new DefaultFormatTool().newDocument(null, "NOPE", OBJNO, OBJTYPE), "no sections, no report");
	}

	@Test
	void loopBlocksRepeatPerElement() throws Exception {
		String serial = newSection("01");
		// Three rows make the loop block repeat three times, in order.
		Sample01.data = new String[][] { { "a", "1" }, { "b", "2" }, { "c", "3" } };
		String html = load(serial).getHtml(IFormatDocData.FDDATA_PREVIEW);
		assertTrue(html.matches("(?s).*<p>a: 1</p>.*<p>b: 2</p>.*<p>c: 3</p>.*") && html.contains("<div class='textarea'>"), html);
		Sample01.data = new String[0][];
		// A CONTENTLENGTH of 0 is what insertSection gives a new section, so the next load builds
		// again from the now empty data. No row paragraph and no unreplaced #{ should remain.
		sql("update AWE_ERPT_DATA set CONTENTLENGTH=0");
		html = load(serial).getHtml(IFormatDocData.FDDATA_PREVIEW);
		assertFalse(html.contains("<p>") || html.contains("#{"), html);
	}
}
