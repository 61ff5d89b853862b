/*
 * Tests the pieces behind the report jobs against the DocType fixtures. HTML is converted to PDF
 * with a stylesheet callback and a watermark. Chart tags become inline JPEG images. Validator rows
 * in the database become ValidateRule objects that check a posted form. A score written by one
 * score handler is read back by another. Each test first runs DocType.define and then works on the
 * shared database through the statically imported sql and one helpers.
 */
package com.velvora.biz.formatdoc.model;

import static com.example.fd.DocType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import com.example.fd.DocType;
import com.example.fd.Sample01;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.velvora.are.ARE;
import com.velvora.awe.common.pdf.HtmlPdfConvertor;
import com.velvora.awe.common.pdf.watermark.IWaterMark;
import com.velvora.awe.common.pdf.watermark.PictureWaterMark;
import com.velvora.awe.ui.validator.ValidateRule;
import com.velvora.biz.formatdoc.chart.ImgCreater;
import com.velvora.biz.formatdoc.model.score.ScoreHandler;

/** The rules under the PDF, chart, validation and score jobs. */
class ReportPartsTest {
	@BeforeEach
	void define() throws Exception {
		// Runs before every test, so each test starts from the definitions DocType.define sets up
		// rather than from what an earlier test left.
		DocType.define();
	}

	@Test
	void thePdfHasTheWatermarkOnEveryPageAndTheLinkedStyleSheetThroughTheParser() throws Exception {
		// The page has a linked stylesheet, a paragraph of class warn that the sheet styles, and a
		// hidden div whose text must not reach the PDF.
		StringBuilder html = new StringBuilder("<link rel=\"stylesheet\" href=\"formatdoc/FD001/report.css\"><p class=\"warn\">警示</p>"
				+ "<div style=\"display:none\">编辑时可见</div>");
		// 120 paragraphs are enough to spill over several pages, which the page-count check of at
		// least three relies on.
		for (int i = 0; i < 120; i++)
			html.append("<p>第").append(i).append("行</p>");
		List<String> sheets = new ArrayList<String>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The default watermark's image path, resolved against META-INF/resources on the classpath
		// and turned into a URL string for PictureWaterMark.
		String mark = getClass().getClassLoader().getResource("META-INF/resources" + new com.velvora.biz.formatdoc.model.watermark.DefaultWaterMark()
				.getImage(null)).toString();
		// The callback gets each linked sheet's CSS text and path. It records the path and swaps
		// red for blue, so the blue fill found later can only come from the sheet returned here.
		HtmlPdfConvertor.convert(html.toString(), "UTF-8", ARE.getProperty("PdfFontFile"), (css, path) -> {
			sheets.add(path);
			return css.replace("red", "blue");
		}, new IWaterMark[] { new PictureWaterMark(mark) }, out);

		PdfReader pdf = new PdfReader(out.toByteArray());
		assertTrue(pdf.getNumberOfPages() >= 3, "pages: " + pdf.getNumberOfPages());
		// Each page's XObject dictionary must hold exactly one entry: the watermark picture, since
		// this HTML has no images of its own.
		for (int page = 1; page <= pdf.getNumberOfPages(); page++)
			assertEquals(1, pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size(), "page " + page);
		// The link is resolved once, and the path handed over ends with the href as written.
		assertEquals(1, sheets.size());
		assertTrue(sheets.get(0).endsWith("/formatdoc/FD001/report.css"), sheets.get(0));
		// The content stream is read as ISO-8859-1 so that each byte maps to one character. "0 0 1
		// rg" is the PDF operator setting the fill colour to blue, which comes from the rewritten
		// sheet.
		assertTrue(new String(pdf.getPageContent(1), "ISO-8859-1").contains("0 0 1 rg"), "the parsed sheet colours class warn");
		String text = new PdfTextExtractor(pdf).getTextFromPage(1);
		// Page 1 holds the warning and the first line but not the text of the display:none div.
		assertTrue(text.contains("警示") && text.contains("第0行") && !text.contains("编辑时可见"), text);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 10 by 500 pixel image, tall enough that it cannot fit below 30 lines of text on the
		// first page.
		ImageIO.write(new BufferedImage(10, 500, BufferedImage.TYPE_INT_RGB), "png", png);
		html.setLength(0);
		for (int i = 0; i < 30; i++)
			html.append("<p>第").append(i).append("行</p>");
		html.append("<img src=\"data:image/png;base64,").append(Base64.getEncoder().encodeToString(png.toByteArray())).append("\" /><p>图后</p>");
		// The same stream is reused for the second conversion, so it is emptied first.
		out.reset();
		// No stylesheet callback and no watermarks: both arguments may be null.
		HtmlPdfConvertor.convert(html.toString(), "UTF-8", ARE.getProperty("PdfFontFile"), null, null, out);
		// The text written after the image must not stay on page 1. Once the image is pushed to
		// the next page, the following paragraph goes with it instead of filling the gap.
		assertFalse(new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1).contains("图后"), "the text after an image moved to the next page follows it");
	}

	@Test
	void chartTagsBecomeBarAndPieImagesOrAnErrorText() throws Exception {
		// The document must know its type, section, object type and number and be initialised for
		// reading before charts can draw from it.
		Sample01 doc = new Sample01();
		doc.setDocID(DOCID);
		doc.setDirID("03");
		doc.setRecordObjectType(OBJTYPE);
		doc.setRecordObjectNo(OBJNO);
		doc.initObjectForRead();
		String base = new File("target/workdoc").getAbsolutePath();
		// Four tags: a bar chart, an upper-case CHART tag with a percentage width, a pie chart
		// with no title, and a tag naming a class that draws nothing.
		String html = ImgCreater.parseAllChartTag("", base, "<chart className=\"com.example.fd.RowsBar\" width=\"300\" height=\"200\" title=\"金额\"/>"
				+ "<CHART className=\"com.example.fd.RowsPie\" width=\"50%\" height=\"120\" title=\"Share\">"
				+ "<chart className=\"com.example.fd.RowsPie\" width=\"100\" height=\"100\"/><chart className=\"java.lang.String\" width=\"1\" height=\"1\" title=\"x\"/>", doc);

		// Captures the base64 data of each inline JPEG so the pictures can be decoded and
		// measured.
		Matcher img = Pattern.compile("<img[^>]* src=\"data:image/jpeg;base64,([^\"]+)\" />").matcher(html);
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		while (img.find())
			images.add(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(img.group(1)))));
		// Only three of the four tags give images; the String tag gives the error text instead.
		assertEquals(3, images.size(), html);
		// The title attribute survives into the output, while className is removed from every tag.
		assertTrue(html.contains("title=\"金额\"") && !html.contains("className"), html);
		assertEquals(300, images.get(0).getWidth());
		assertEquals(200, images.get(0).getHeight());
		// Pixel (2,2) lies in the background, which must be close to #FFFF99: red and green above
		// 240, blue between 120 and 180.
		Color corner = new Color(images.get(0).getRGB(2, 2));
		assertTrue(corner.getRed() > 240 && corner.getGreen() > 240 && corner.getBlue() > 120 && corner.getBlue() < 180, "background #FFFF99: " + corner);
		// The second image comes from the tag whose width is "50%".
		assertEquals(100, images.get(1).getWidth(), "a width that is not a number gives 100");
		assertEquals(100, images.get(2).getWidth(), "a tag without a title is drawn");
		assertTrue(html.endsWith(" />插入图片错误"), "a class that draws nothing");
		// Drawing also writes files under picture/FD001/03/Customer/C00000, and that directory
		// holds two of them.
		assertEquals(2, new File(base + "/picture/FD001/03/Customer/C00000").list().length);
	}

	@Test
	void validationRowsBecomeRulesOfEachKindThatCheckThePost() throws Exception {
		// Validators use {PARAM1} and {PARAM2} placeholders in their message and limits. The
		// column rows for FD001@01 add an Expression rule and a grade Required row marked not in
		// use.
		sql("delete from DATAOBJECT_VALIDATE", "insert into DATAOBJECT_VALIDATE(VALIDATORNAME,VALIDATORTYPE,ERRMSG,REGULAR,CUSFUNCTION,COMPARETO,MINVALUE,MAXVALUE) values"
				+ "('Required','Require','必须输入',null,null,null,null,null),"
				+ "('Pattern','Regular','格式应为{PARAM1}','{PARAM1}',null,null,null,null),"
				+ "('MaxLen','Length','最多{PARAM1}字',null,'{PARAM1}',null,null,null),"
				+ "('Between','Range','应在{PARAM1}和{PARAM2}之间',null,null,null,'{PARAM1}','{PARAM2}'),"
				+ "('Same','Compare','应与{PARAM1}相同',null,null,'{PARAM1}',null,null),"
				+ "('Expression','Expression','x',null,null,null,null,null)",
				"insert into DATAOBJECT_COL_VALIDATE(DONO,COLNAME,VALIDATORNAME,PARAM1,PARAM2,ISINUSE) values"
						+ "('FD001@01','remark','Required',null,null,'1'),('FD001@01','postCode','Pattern','^\\d{6}$',null,'1'),"
						+ "('FD001@01','customerName','MaxLen','4',null,'1'),('FD001@01','grade','Between','1','5','1'),"
						+ "('FD001@01','confirm','Same','remark',null,'1'),('FD001@01','remark','Expression',null,null,'1'),"
						+ "('FD001@01','grade','Required',null,null,'0')");
		// The count includes all seven column rows, including the one with ISINUSE '0'.
		assertEquals("7", ValidateManager.getValidateCount(DOCID, "01"), "every row, in use or not");

		// Seven rows give five rules: the Expression row and the unused Required row are left out.
		Vector<ValidateRule> rules = new FormatDocValidateRulesFactory(DOCID, "01", null).getValidateRules();
		StringBuilder kinds = new StringBuilder();
		for (ValidateRule r : rules)
			kinds.append(r.getControlto()).append(':').append(r.getType()).append(' ');
		assertEquals(5, rules.size(), kinds.toString());
		// Each lookahead finds one column:type pair, so the rules may come in any order.
		assertTrue(kinds.toString().matches("(?=.*remark:Require )(?=.*postCode:Regular )(?=.*customerName:Length )(?=.*grade:Range )(?=.*confirm:Compare ).*"), kinds.toString());
		ValidateRule pattern = rules.stream().filter(r -> r.getType().equals("Regular")).findFirst().get();
		assertEquals("^\\d{6}$", pattern.getRegular());
		// Both the regular expression and the message have {PARAM1} replaced by the row's PARAM1.
		assertEquals("格式应为^\\d{6}$", pattern.getErrmsg());

		Sample01 doc = new Sample01();
		doc.getValidRules().addAll(rules);
		MockHttpServletRequest post = new MockHttpServletRequest();
		// Only remark passes: postCode has five digits, customerName has five characters against a
		// limit of 4, grade 7 is above 5, and confirm differs from remark.
		for (String[] p : new String[][] { { "remark", "好" }, { "postCode", "20001" }, { "customerName", "客户甲乙丙" }, { "grade", "7" }, { "confirm", "坏" } })
			post.addParameter(p[0], p[1]);
		// checkInput joins one message per failing column, each prefixed with the column name,
		// using newlines. Comparing as sets ignores their order.
		assertEquals(java.util.Set.of("postCode格式应为^\\d{6}$", "customerName最多4字", "grade应在1和5之间", "confirm应与remark相同"),
				java.util.Set.of(doc.checkInput(post).split("\n")));
		// setParameter replaces the earlier values, so every rule now passes and checkInput gives
		// the empty string.
		for (String[] p : new String[][] { { "postCode", "200010" }, { "customerName", "客户甲" }, { "grade", "3" }, { "confirm", "好" } })
			post.setParameter(p[0], p[1]);
		assertEquals("", doc.checkInput(post));
	}

	@Test
	void aSavedScoreIsReadBackByAnotherHandler() throws Exception {
		// Creates the report, so its sections exist in AWE_ERPT_DATA.
		assertTrue(FormatToolManager.getFormatTool(DOCID, null).newDocument(null, DOCID, OBJNO, OBJTYPE));
		String serial = one("select SERIALNO from AWE_ERPT_DATA where DIRID='01'");
		// The mock servlet context has its base path at classpath:META-INF/resources.
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("classpath:META-INF/resources", null));
		request.addParameter("score", "90");
		request.addParameter("desc", "稳健 <b>$1</b>");
		// Saving takes score and desc from the request; the score lands in the SCORE column.
		FormatDocHelp.getScoreHandler(serial).createSaveContent(request, serial);
		assertEquals("90", one("select SCORE from AWE_ERPT_DATA where SERIALNO='" + serial + "'"));

		// A new request with no parameters, so the read-only view must come from what was saved.
		// The description comes back HTML-escaped, with $1 kept as written.
		String readonly = FormatDocHelp.getScoreHandler(serial).createReadonlyContent(new MockHttpServletRequest(request.getServletContext()), serial);
		assertTrue(readonly.contains("<td>90</td>") && readonly.contains("<td>稳健 &lt;b&gt;$1&lt;/b&gt;</td>"), readonly);

		// getScoreHandler follows SCOREHANDLER in FORMATDOC_CATALOG, so after this update it
		// returns a TenPoints.
		sql("update FORMATDOC_CATALOG set SCOREHANDLER='" + TenPoints.class.getName() + "'");
		assertEquals("10", FormatDocHelp.getScoreHandler(serial).createReadonlyContent(request, serial));
	}

	/**
	 * Answers "10" from every method, which shows whether it was the handler chosen.
	 */
	public static class TenPoints implements ScoreHandler {
		public String createEditContent(javax.servlet.http.HttpServletRequest r, String s) { return "10"; }
		public String createSaveContent(javax.servlet.http.HttpServletRequest r, String s) { return "10"; }
		public String createReadonlyContent(javax.servlet.http.HttpServletRequest r, String s) { return "10"; }
	}
}
