package com.velvora.awe.common.pdf.watermark;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * Strategy for drawing a watermark onto a page's content layer.
 */
public interface IWaterMark {

	/**
	 * 加入水印到pdf上；
	 * @param pcb
	 *            当前PdfContentByte
	 *            PdfContentByte 提供了所有必要的绘制图像， 生成文本模板等方法;
	 * @throws Exception
	 */
	public void run(PdfContentByte pcb) throws Exception ;


}
