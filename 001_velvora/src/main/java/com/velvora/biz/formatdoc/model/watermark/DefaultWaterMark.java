/*
 * Returns one fixed watermark image path, whatever document data is passed.
 */
package com.velvora.biz.formatdoc.model.watermark;

import com.velvora.biz.formatdoc.model.FormatDocData;

public class DefaultWaterMark {
	public String getImage(FormatDocData docdata) {
		return "/Frame/page/resources/images/formatdoc/watermark.png";
	}
}
