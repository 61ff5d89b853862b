package com.example.fd;

import com.velvora.biz.formatdoc.chart.DrawPie;

/** Pie chart of a Sample01 section's rows by amount. */
public class RowsPie extends DrawPie {
	private static final long serialVersionUID = 1L;

	protected void initDatas() {
		for (Sample01.Row row : ((Sample01) getFormartDoc()).getRows())
			addData(row.getName(), Double.parseDouble(row.getAmount()));
	}
}
