package com.velvora.awe.common.pdf.css;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 默认的源css解析: the content as it is, with each relative url(...) made absolute against the
 * style sheet's own path, so that it still points at its file outside the page.
 */
public class DefaultOuterCssParser implements IOuterCssParser {
	/**
	 * Quotes are optional. The lazy group leaves out closing quotes and blanks.
	 */
	private static final Pattern URL = Pattern.compile("url\\(\\s*['\"]?([^'\")]+?)['\"]?\\s*\\)");

	public String parse(String sCssContent, String sCssPath) {
		if (sCssContent == null || sCssPath == null)
			return sCssContent;
		Matcher m = URL.matcher(sCssContent);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String url = m.group(1);
			try {
				// data: and absolute URLs stay as they are. For example, "img/a.png" against
				// ".../css/s.css" becomes ".../css/img/a.png".
				if (!url.startsWith("data:") && !URI.create(url).isAbsolute())
					url = URI.create(sCssPath).resolve(url).toString();
			} catch (IllegalArgumentException e) {
				// left as written
			}
			// quoteReplacement keeps a '$' or '\' in the URL literal. Every url(...) is rewritten
			// with double quotes.
			m.appendReplacement(sb, Matcher.quoteReplacement("url(\"" + url + "\")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
