/*
 * Sets up the test document type in the report store. It clears the report tables, adds one
 * catalog row and the sections, switches saving to disk and resets the rows that Sample01 reads.
 */
package com.example.fd;

import java.sql.Statement;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;

/** Defines the test document type FDT1 (version FD001, sections 01 and 02) on an empty report store. */
public class DocType {
	public static final String TYPE = "FDT1", DOCID = "FD001", OBJTYPE = "Customer", OBJNO = "C0000001";

	public static void define() throws Exception {
		// The deletes run first so each test starts from empty tables. Sections 01 and 02 share
		// one template.
		sql("delete from FORMATDOC_RECORD", "delete from AWE_ERPT_DATA", "delete from FORMATDOC_DEF", "delete from FORMATDOC_CATALOG",
				"delete from DATAOBJECT_COL_VALIDATE", "delete from BIZ_FILE_RECORD", "delete from FORMATDOC_NAME_MAP",
				"insert into FORMATDOC_CATALOG(DOCID,DOCTYPE,ISINUSE,DEFAULTMODELPACKAGENAME) values('FD001','FDT1','1','com.example.fd')",
				"insert into FORMATDOC_DEF(DOCID,DIRID,DIRNAME,HTMLFILENAME) values('FD001','01','基本情况','formatdoc/FD001/Sample01.html')",
				"insert into FORMATDOC_DEF(DOCID,DIRID,DIRNAME,HTMLFILENAME) values('FD001','02','Finance','formatdoc/FD001/Sample01.html')");
		// The save mode is disk, so section content is written as files under htmldata.
		ARE.setProperty("WorkDocSaveMode", "disk");
		// Tests change Sample01.data, and resetting it here keeps one test's rows out of the next.
		Sample01.data = new String[][] { { "loan", "100" }, { "fee", "5" } };
	}

	/** Adds section 03: class Sample01 on a template with a linked style sheet, a bar and a pie chart. */
	public static void withCharts() throws Exception {
		sql("insert into FORMATDOC_DEF(DOCID,DIRID,DIRNAME,HTMLFILENAME) values('FD001','03','图表','formatdoc/FD001/Sample01.chart.html')");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection c = ARE.getDBConnection("als"); Statement st = c.createStatement()) {
			for (String s : statements)
				st.executeUpdate(s);
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query finds nothing.
	 */
	public static String one(String query) throws Exception {
		try (Connection c = ARE.getDBConnection("als"); Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
