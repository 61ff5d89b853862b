package com.velvora.biz.formatdoc.tagconvertor;

/**
 * Converts tags in an HTML string and returns the result.
 */
public interface ITagConvertor {

	/**
	 * 转换html中的标签
	 * @param html
	 * @return
	 */
	public String convert(String html);
}
