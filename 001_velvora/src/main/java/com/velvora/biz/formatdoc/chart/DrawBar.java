package com.velvora.biz.formatdoc.chart;

import java.awt.Font;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 柱形图
 */
public abstract class DrawBar extends Drawable {
	private static final long serialVersionUID = 1L;

	//X轴名称
	private String XTitle="";
	//Y轴名称
	private String YTitle="";
	//X轴字体 
	private int xFontSize=10;
	//Y轴字体
	private int yFontSize=10;
	//分类间距
	private double margin=0.2;
	//竖
	private boolean isV=true;
	//图像数据模型
	private DefaultCategoryDataset dataset = null;
	
	public DefaultCategoryDataset getDataset() {
		return dataset;
	}

	public void setDataset(DefaultCategoryDataset dataset) {
		this.dataset = dataset;
	}
	/**
	 * @return the xTitle
	 */
	public String getXTitle() {
		return XTitle;
	}

	/**
	 * @param xTitle
	 *            the xTitle to set
	 */
	public void setXTitle(String xTitle) {
		XTitle = xTitle;
	}

	/**
	 * @return the yTitle
	 */
	public String getYTitle() {
		return YTitle;
	}

	/**
	 * @param yTitle
	 *            the yTitle to set
	 */
	public void setYTitle(String yTitle) {
		YTitle = yTitle;
	}

	/**
	 * @return the xFontSize
	 */
	public int getXFontSize() {
		return xFontSize;
	}

	/**
	 * @param fontSize
	 *            the xFontSize to set
	 */
	public void setXFontSize(int fontSize) {
		xFontSize = fontSize;
	}

	/**
	 * @return the yFontSize
	 */
	public int getYFontSize() {
		return yFontSize;
	}

	/**
	 * @param fontSize
	 *            the yFontSize to set
	 */
	public void setYFontSize(int fontSize) {
		yFontSize = fontSize;
	}

	/**
	 * @return the margin
	 */
	public double getMargin() {
		return margin;
	}

	/**
	 * @param margin
	 *            the margin to set
	 */
	public void setMargin(double margin) {
		this.margin = margin;
	}

	/**
	 * @return the isV 竖true 横false
	 */
	public boolean isV() {
		return isV;
	}

	/**
	 * @param isV
	 *            竖true 横false
	 */
	public void setV(boolean isV) {
		this.isV = isV;
	}

	/**
	 * The dataset is created on first use. name is the category on the axis and group is the
	 * series in the legend. Adding the same name and group again replaces the value.
	 */
	public void addData(String name, double value, String group) {
		if (dataset != null) {
			dataset.addValue(value, group, name);
		} else {
			dataset = new DefaultCategoryDataset();
			dataset.addValue(value, group, name);
		}
	}
    
	/**
	 * Requires at least one addData call or setDataset first. Otherwise dataset is null and
	 * JFreeChart gets no data.
	 */
	protected JFreeChart createChart() throws IOException {
		JFreeChart chart = null;
		if (isV) {
			chart = ChartFactory.createBarChart(getTitle(), this.XTitle,
					YTitle, dataset, PlotOrientation.VERTICAL, true, false,
					false);
		} else {
			chart = ChartFactory.createBarChart(getTitle(), this.XTitle,
					YTitle, dataset, PlotOrientation.HORIZONTAL, true, false,
					false);
		}
		// The label fonts set here are partly overridden below. Tick label fonts end up using
		// xFontSize and yFontSize, while axis titles keep the 12pt bold font.
		CategoryPlot categoryplot = chart.getCategoryPlot();
		categoryplot.getDomainAxis().setLabelFont(new Font("宋体", Font.BOLD, 12)); // x 轴 标题
		categoryplot.getDomainAxis().setTickLabelFont(
				new Font("宋体", Font.BOLD, 12)); // x 轴 分类
		categoryplot.getRangeAxis().setLabelFont(new Font("宋体", Font.BOLD, 12)); // y 轴 标题
		categoryplot.getRangeAxis().setTickLabelFont(
				new Font("宋体", Font.BOLD, 12)); // y 轴
		CategoryAxis categoryaxis = categoryplot.getDomainAxis();
		categoryaxis.setCategoryMargin(this.margin);
		chart.setBackgroundPaint(this.getBgcolor());// 图表背景色
		// The cast assumes the bar chart's range axis is a NumberAxis.
		NumberAxis numAxis = (NumberAxis) categoryplot.getRangeAxis();// y坐标
		numAxis.setTickLabelFont(new Font("宋体", Font.ITALIC, this.yFontSize));
		categoryaxis.setTickLabelFont(new Font("宋体", Font.ITALIC,
				this.xFontSize));
		return chart;
	}

}
