package com.velvora.awe.control.model;

/**
 * Stand-in for the platform's input filters: paths lose parent-folder steps, HTML loses script
 * blocks, parameter values lose angle brackets.
 */
public class ParameterUtil {
	public static String filterFile(String path) {
		return path == null ? null : path.replaceAll("\\.\\.[/\\\\]", "");
	}

	public static String getSafeHtml(String html) {
		return html == null ? null : html.replaceAll("(?is)<script[^>]*>.*?</script\\s*>", "");
	}

	public static String getSafeParamter(String value) {
		return value == null ? null : value.replace("<", "&lt;").replace(">", "&gt;");
	}
}
