package com.velvora.are.dpx.recordset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.velvora.are.ARE;

/**
 * Stand-in for the platform's record-set engine: a source query read through a provider, each
 * record handed to the handlers in order and written to a destination table (updated by its key
 * columns, inserted when no row has that key). The record layout is the destination table's
 * columns and the source's columns.
 */
public class RecordSet {
	private final String sourceDataSource;
	private final String sourceSql;
	private final Object[] sourceParameters;
	private final String destDataSource;
	private final String destTable;
	private final List<String> keys;
	private final List<String> columns = new ArrayList<String>();

	public RecordSet(String sourceDataSource, String sourceSql, Object[] sourceParameters, String destDataSource, String destTable, String keyColumns) {
		this.sourceDataSource = sourceDataSource;
		this.sourceSql = sourceSql;
		this.sourceParameters = sourceParameters;
		this.destDataSource = destDataSource;
		this.destTable = destTable;
		this.keys = Arrays.asList(keyColumns.toUpperCase().split(","));
	}

	public String getSourceDataSource() {
		return sourceDataSource;
	}

	public String getSourceSql() {
		return sourceSql;
	}

	public Object[] getSourceParameters() {
		return sourceParameters;
	}

	/** A record holding a NULL field for each destination column. */
	public Record newRecord() {
		Record r = new Record();
		for (String c : columns)
			r.addField(c);
		return r;
	}

	/**
	 * Runs the provider over the source and the handlers over each record, and writes each record
	 * out. Returns 1 on success and 2 on the first error, which stops the run.
	 */
	public int run(DefaultDataSourceProvider provider, Handler... handlers) {
		try (Connection dest = ARE.getDBConnection(destDataSource)) {
			try (Statement st = dest.createStatement(); ResultSet rs = st.executeQuery("select * from " + destTable + " where 1=2")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
					columns.add(md.getColumnLabel(i).toUpperCase());
			}
			provider.open(this);
			try {
				for (Handler h : handlers)
					h.start(this);
				while (provider.next()) {
					provider.fillRecord();
					for (Handler h : handlers)
						h.handleRecord(this, provider.getCurrentRecord());
					write(dest, provider.getCurrentRecord());
				}
				for (Handler h : handlers)
					h.end(this);
			} finally {
				provider.close();
			}
			return 1;
		} catch (Exception e) {
			ARE.getLog().error("record set into " + destTable + " failed", e);
			return 2;
		}
	}

	private void write(Connection dest, Record r) throws SQLException {
		List<String> values = new ArrayList<String>(columns);
		values.removeAll(keys);
		StringBuilder update = new StringBuilder("update " + destTable + " set ");
		for (String c : values)
			update.append(c).append("=?,");
		update.setLength(update.length() - 1);
		update.append(" where ").append(String.join("=? and ", keys)).append("=?");
		List<String> order = new ArrayList<String>(values);
		order.addAll(keys);
		if (execute(dest, update.toString(), order, r) == 0) {
			String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
			execute(dest, "insert into " + destTable + " (" + String.join(",", columns) + ") values (" + marks + ")", columns, r);
		}
	}

	private static int execute(Connection c, String sql, List<String> names, Record r) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < names.size(); i++)
				ps.setObject(i + 1, r.getField(names.get(i)).getValue());
			return ps.executeUpdate();
		}
	}
}
