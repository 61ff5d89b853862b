package com.example.fd;

import org.jfree.data.xy.XYDataItem;

import com.velvora.biz.formatdoc.chart.DrawBar;
import com.velvora.biz.formatdoc.chart.XYPointList;

/** Bar chart of a Sample01 section's rows (row number, amount) on a pale yellow ground. */
public class RowsBar extends DrawBar {
	private static final long serialVersionUID = 1L;

	protected void initDatas() {
		Sample01 doc = (Sample01) getFormartDoc();
		XYPointList points = new XYPointList("amount");
		for (int i = 0; i < doc.getRows().length; i++)
			points.add(i + 1, Double.parseDouble(doc.getRows()[i].getAmount()));
		for (Object item : points.getXYSeries().getItems())
			addData(doc.getRows()[((XYDataItem) item).getX().intValue() - 1].getName(), ((XYDataItem) item).getYValue(), "金额");
		// Set after the data is added.
		setBgColor("#FFFF99");
	}
}
