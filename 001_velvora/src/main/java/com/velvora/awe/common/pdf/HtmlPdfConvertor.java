package com.velvora.awe.common.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.velvora.awe.common.pdf.watermark.IWaterMark;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

/**
 * HTML转PDF: lays the HTML out with iText's simple HTML parser (inline markup, tables, images; no
 * style sheets), then runs each watermark on the under-content of every page.
 */
public class HtmlPdfConvertor {
	public static void convert(String html, IWaterMark[] marks, OutputStream pdf) throws Exception {
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, first);
		document.open();
		@SuppressWarnings("unchecked")
		List<Element> elements = HTMLWorker.parseToList(new StringReader(html), new StyleSheet());
		for (Element e : elements)
			document.add(e);
		document.close();

		PdfReader reader = new PdfReader(first.toByteArray());
		PdfStamper stamper = new PdfStamper(reader, pdf);
		for (int page = 1; marks != null && page <= reader.getNumberOfPages(); page++) {
			for (IWaterMark mark : marks)
				mark.run(stamper.getUnderContent(page));
		}
		stamper.close();
	}
}
