package com.velvora.awe.common.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactoryImp;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.ImageProvider;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.velvora.are.ARE;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.awe.common.pdf.css.IOuterCssParser;
import com.velvora.awe.common.pdf.util.StringConvertor;
import com.velvora.awe.common.pdf.watermark.IWaterMark;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML转PDF: lays the HTML out with iText's simple HTML parser (inline markup, tables, images on
 * lines of their own, also data: URIs such as the inlined charts; elements styled display:none are
 * left out) in the font of a font file (one holding Chinese),
 * with the tag and class rules of each linked style sheet, read after the IOuterCssParser; then
 * runs each watermark on the under-content of every page.
 */
public class HtmlPdfConvertor {
	/**
	 * Matches every <link> tag. Each one is cut from the body, whether or not it is a style sheet.
	 */
	private static final Pattern LINK = Pattern.compile("(?i)<link\\b[^>]*>");
	/**
	 * Takes the href value, quoted or not, up to the first quote, blank or '>'.
	 */
	private static final Pattern HREF = Pattern.compile("(?i)\\bhref\\s*=\\s*[\"']?([^\"'\\s>]+)");
	/**
	 * One level of braces: a selector list, then declarations up to the first closing brace.
	 */
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");
	/**
	 * Matches an element whose opening tag has display:none in its style attribute. Its content is
	 * removed up to the first closing tag of the same name, case-insensitive and across lines.
	 */
	private static final Pattern HIDDEN = Pattern.compile("(?is)<(\\w+)\\b[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*display\\s*:\\s*none[^>]*>.*?</\\1\\s*>");

	/**
	 * @param charset  of linked style sheets
	 * @param fontFile TrueType file or collection (first face), null for iText's Helvetica
	 * @param css      translates each linked style sheet (found like templates, or by URL)
	 */
	public static void convert(String html, String charset, String fontFile, IOuterCssParser css, IWaterMark[] marks, OutputStream pdf) throws Exception {
		StyleSheet styles = new StyleSheet();
		Matcher m = LINK.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Matcher href = HREF.matcher(m.group());
			// Only links that mention "stylesheet" and have an href are read. The rest are just
			// dropped.
			if (m.group().toLowerCase().contains("stylesheet") && href.find())
				loadStyleSheet(styles, href.group(1), charset, css);
			// Replacing with "" deletes the link tag from the body.
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		// Hidden elements are removed from the body that is already without links.
		String body = HIDDEN.matcher(sb).replaceAll("");

		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("img_provider", new ImageProvider() {
			public Image getImage(String src, @SuppressWarnings("rawtypes") HashMap h, com.lowagie.text.html.simpleparser.ChainedProperties cprops,
					com.lowagie.text.DocListener doc) {
				// an image without align would be drawn inline over the text of its line
				if (!h.containsKey("align"))
					h.put("align", "left");
				// Only data: URIs with a comma are decoded here. For any other src, null is
				// returned to the parser.
				if (!src.startsWith("data:") || src.indexOf(',') < 0)
					return null;
				try {
					// The MIME decoder tolerates line breaks in the payload. The media type and
					// ";base64" before the comma are not read.
					return Image.getInstance(Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1)));
				} catch (Exception e) {
					// Only the first 40 characters of src go into the message, not the whole
					// payload.
					throw new IllegalArgumentException("图片无法读取: " + src.substring(0, Math.min(40, src.length())), e);
				}
			}
		});
		if (fontFile != null && fontFile.trim().length() > 0) {
			// A .ttc collection needs a face index, e.g. "simsun.ttc" becomes "simsun.ttc,0".
			String name = fontFile.trim().toLowerCase().endsWith(".ttc") ? fontFile.trim() + ",0" : fontFile.trim();
			// Identity-H with embedding puts the glyphs of the file in the PDF, so Chinese text
			// shows without an installed font.
			final BaseFont base = BaseFont.createFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			props.put("font_factory", new FontFactoryImp() {
				// Every font request, whatever its name, gets the one base font at the asked size,
				// style and colour.
				public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color, boolean cached) {
					return new Font(base, size, style, color);
				}
			});
		}

		// The layout goes to memory first, because the stamper has to read a finished PDF.
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, first).setStrictImageSequence(true); // an image that moves to the next page keeps the text after it
		document.open();
		@SuppressWarnings("unchecked")
		List<Element> elements = HTMLWorker.parseToList(new StringReader(body), styles, props);
		for (Element e : elements)
			document.add(e);
		document.close();

		PdfReader reader = new PdfReader(first.toByteArray());
		PdfStamper stamper = new PdfStamper(reader, pdf);
		// Pages count from 1. With null marks, the PDF is copied unstamped.
		for (int page = 1; marks != null && page <= reader.getNumberOfPages(); page++) {
			for (IWaterMark mark : marks)
				mark.run(stamper.getUnderContent(page));
		}
		stamper.close();
	}

	/** Rules "tag", ".class" and lists of them; their declarations become the element's style. */
	private static void loadStyleSheet(StyleSheet styles, String href, String charset, IOuterCssParser css) throws Exception {
		URL url;
		// "://" marks a URL. Any other href is looked up as a configuration source.
		if (href.contains("://")) {
			url = new URL(href);
		} else {
			ConfigurationSource cfs = ConfigurationSource.findConfigurationSource(new String[] { href });
			if (cfs == null) {
				// A missing style sheet is logged and skipped, and the conversion goes on.
				ARE.getLog(HtmlPdfConvertor.class).warn("样式表" + href + "找不到");
				return;
			}
			url = cfs.getSourceUrl();
		}
		String text;
		try (InputStream in = url.openStream()) {
			text = StringConvertor.inputStream2String(in, charset);
		}
		// The parser gets the sheet's own URL, so that relative url(...) values can be resolved
		// before rules are read.
		if (css != null)
			text = css.parse(text, url.toString());
		// Comments are stripped first, so their text never joins a selector.
		Matcher r = RULE.matcher(text.replaceAll("(?s)/\\*.*?\\*/", ""));
		while (r.find()) {
			// Runs of whitespace in declarations become single spaces.
			String style = r.group(2).trim().replaceAll("\\s+", " ");
			for (String selector : r.group(1).split(",")) {
				selector = selector.trim().toLowerCase();
				// Only ".class" and bare tag selectors are kept. Ids, compound and descendant
				// selectors are ignored. Class names are lowercased with the selector.
				if (selector.matches("\\.[\\w-]+"))
					styles.loadStyle(selector.substring(1), "style", style);
				else if (selector.matches("[a-z][a-z0-9]*"))
					styles.loadTagStyle(selector, "style", style);
			}
		}
	}
}
