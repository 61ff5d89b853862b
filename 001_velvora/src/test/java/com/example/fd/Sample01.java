/*
 * Section class used by the engine tests. On read it builds the customer name and the rows from
 * the static data; on edit it sets the grade.
 */
package com.example.fd;

import com.velvora.biz.formatdoc.model.FormatDocData;

/** A section class of the test document type FD001 (template formatdoc/FD001/Sample01.html). */
public class Sample01 extends FormatDocData {
	private static final long serialVersionUID = 1L;
	/** The business data initObjectForRead reads; tests change it to see refreshes. */
	public static String[][] data = { { "loan", "100" }, { "fee", "5" } };

	private String customerName = "", grade = "", remark = "";
	private Row[] rows;

	/**
	 * The rows are rebuilt from the static data on every read, so a change to data shows at the
	 * next build. For example, object C0000001 gives the customer name 客户C0000001.
	 */
	public boolean initObjectForRead() {
		customerName = "客户" + getRecordObjectNo();
		rows = new Row[data.length];
		for (int i = 0; i < data.length; i++)
			rows[i] = new Row(data[i][0], data[i][1]);
		return true;
	}

	/**
	 * B is the grade the tests expect to find checked.
	 */
	public boolean initObjectForEdit() {
		grade = "B";
		return true;
	}

	public String getCustomerName() { return customerName; }
	public void setCustomerName(String v) { customerName = v; }
	public String getGrade() { return grade; }
	public void setGrade(String v) { grade = v; }
	public String getRemark() { return remark; }
	public void setRemark(String v) { remark = v; }
	public Row[] getRows() { return rows; }

	/**
	 * An immutable pair of name and amount. The amount stays text, and the charts parse it as a
	 * double.
	 */
	public static class Row {
		private final String name, amount;

		Row(String name, String amount) {
			this.name = name;
			this.amount = amount;
		}

		public String getName() { return name; }
		public String getAmount() { return amount; }
	}
}
