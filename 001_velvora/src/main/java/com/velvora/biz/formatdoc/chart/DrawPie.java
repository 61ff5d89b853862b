package com.velvora.biz.formatdoc.chart;

import java.awt.Font;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

/**
 * 饼形图
 */
public abstract class DrawPie extends Drawable {
	private static final long serialVersionUID = 1L;
	
	//前景透明度
	private float foreAlpha=0.5f;
	//图像数据模型
	private DefaultPieDataset dataset = null;

	/**
	 * @param foreAlpha the foreAlpha to set
	 */
	protected void setForeAlpha(float foreAlpha) {
		this.foreAlpha = foreAlpha;
	}

	/**
	 * The dataset is created on the first call. setValue with an existing name replaces that
	 * slice's value instead of adding a second slice.
	 */
	protected void addData(String name, double value){
		if(dataset!=null){
			dataset.setValue(name, value);
		}else{
			dataset = new DefaultPieDataset();
			dataset.setValue(name, value);
		}
	}

	//图表设计及效果
	protected JFreeChart createChart() throws IOException {
		// This uses the dataset filled by addData. createImage calls initDatas before this method,
		// so subclasses must add their data there.
		JFreeChart chart = ChartFactory.createPieChart(getTitle(), dataset,true,false,false);
		PiePlot pieplot = (PiePlot) chart.getPlot();
		// Each label shows the section key followed by its value in square brackets.
		pieplot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}[{1}]"));//每个区域显示
		pieplot.setLabelFont(new Font("宋体", Font.BOLD, this.getLabelFontSize()));
		pieplot.setStartAngle(290D);//起始角度 
		pieplot.setDirection(Rotation.CLOCKWISE);//顺时针方向 
		// foreAlpha defaults to 0.5, so slices are drawn half transparent unless setForeAlpha
		// changes it.
		pieplot.setForegroundAlpha(foreAlpha);//前景透明度
		return chart;		
	}

}
