package com.velvora.biz.formatdoc.chart;

import com.velvora.biz.formatdoc.model.FormatDocData;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * 绘图基类，所有绘图的子类应该从该类继承并实现initDatas()方法，以获取绘图所需数据
 */
public abstract class Drawable implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String title="";//图表主题
	private int labelFontSize=10;//文字大小
	private Color labelFontColor;//文字颜色
	private Color bgcolor=Color.WHITE;//背景色
	private int width = 800;//图像宽
	private int height=450;//图像高
	private FormatDocData formartDoc;//一个文档格式的数据资源
	
	/**
	 * @return the formartDoc
	 */
	public FormatDocData getFormartDoc() {
		return formartDoc;
	}
	/**
	 * @param formartDoc the formartDoc to set
	 */
	public void setFormartDoc(FormatDocData formartDoc) {
		this.formartDoc = formartDoc;
	}
	/**
	 * @return the labelFontColor
	 */
	public Color getLabelFontColor() {
		return labelFontColor;
	}
	/**
	 * @param labelFontColor the labelFontColor to set
	 */
	public void setLabelFontColor(Color labelFontColor) {
		this.labelFontColor = labelFontColor;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the labelFontSize
	 */
	public int getLabelFontSize() {
		return labelFontSize;
	}
	/**
	 * @param labelFontSize the labelFontSize to set
	 */
	public void setLabelFontSize(int labelFontSize) {
		this.labelFontSize = labelFontSize;
	}
	/**
	 * @return the bgcolor
	 */
	public Color getBgcolor() {
		return bgcolor;
	}
	/**
	 * @param bgcolor the bgcolor to set
	 */
	public void setBgcolor(Color bgcolor) {
		this.bgcolor = bgcolor;
	}
	public void setBgColor(String color) {
		this.bgcolor = ChangeColor.getColor(color);
	}
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * 绘制图表所用属性从外部传入方式
	 */
	protected void initAttributes(){
		setTitle(this.getTitle());
		setWidth(this.getWidth());
		setHeight(this.getHeight());
		setBgcolor(this.getBgcolor());
	}
	
	/**
	 * 初始化绘制图表所需资源
	 */
	protected abstract void initDatas();
	
	/**
	 * 直接生成图表图像并写入输出流
	 * @param os 输出流
	 * @throws IOException
	 */
	public void createImage(OutputStream os) throws IOException {
		initDatas();
		initAttributes();
		JFreeChart chart = createChart();		
		// Assumes createChart made a chart with a legend; without one getLegend returns null and
		// this throws.
		chart.getLegend().setItemFont(new Font("宋体", Font.BOLD, 12)); //设置图例说明文字，支持中文显示

		chart.setBackgroundPaint(this.getBgcolor());// 图表背景色
		chart.getTitle().setFont(new Font("宋体", Font.BOLD, 18));//设置标题字体
		// Quality 1f is maximum JPEG quality, at the configured size, 800 by 450 by default.
		ChartUtilities.writeChartAsJPEG(os, 1f, chart, this.getWidth(),this.getHeight(), null);		
	}
	
	/**
	 * 创建图表
	 * @throws IOException
	 */
	protected abstract JFreeChart createChart() throws IOException;	
}
