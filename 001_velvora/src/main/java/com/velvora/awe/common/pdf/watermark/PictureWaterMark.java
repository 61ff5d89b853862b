/*
 * Draws the image at the configured path onto a PDF content layer at the fixed absolute position
 * (200, 400). A null or blank path draws nothing.
 */
package com.velvora.awe.common.pdf.watermark;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;

public class PictureWaterMark implements IWaterMark {
	//水印文件位置
	private String imagePath;

	public PictureWaterMark(String imagePath) {
		this.imagePath = imagePath;
	}

	public void run(PdfContentByte under) throws Exception {
		if (this.imagePath != null && this.imagePath.trim().length() > 0) {
			Image image = Image.getInstance(imagePath);
			image.setAbsolutePosition(200f, 400f);
			under.addImage(image);
		}
	}
}
