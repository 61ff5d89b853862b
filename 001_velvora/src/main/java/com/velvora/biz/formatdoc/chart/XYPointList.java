/*
 * Wraps a JFreeChart XYSeries named at construction, collecting (x, y) points for chart drawing
 * code to read.
 */
package com.velvora.biz.formatdoc.chart;

import org.jfree.data.xy.XYSeries;

/**
 * 平面坐标点集合
 */
public class XYPointList
{
	private XYSeries xySeries = null;
	
	public XYPointList(String seriesName)
	{
		xySeries = new XYSeries(seriesName);
	}
	
	public void add(double value1,double value2)
	{
		xySeries.add(value1, value2);
	}
	
	public XYSeries getXYSeries()
	{
		return xySeries;
	}
	
}
