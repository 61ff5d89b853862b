package com.velvora.are.dpx.recordset;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import com.velvora.are.ARE;

/**
 * Stand-in for the platform's buffered query: runs a select on a named data source and keeps
 * all rows in memory, detached from the connection.
 */
public class RecordBuffer {
	private static final String PREFIX = "datasource:db:";
	private final Vector<Record> records = new Vector<Record>();

	/**
	 * Reads "datasource:db:NAME:SQL", optionally followed by ":CONFIG.xml:PARAMS". The SQL is
	 * never split on ':'.
	 */
	public static RecordBuffer getRecordBuffer(String dataSource) throws RecordSetException {
		if (!dataSource.startsWith(PREFIX))
			throw new RecordSetException("not a database source: " + dataSource);
		String rest = dataSource.substring(PREFIX.length());
		int colon = rest.indexOf(':');
		String name = rest.substring(0, colon);
		String sql = rest.substring(colon + 1).replaceFirst(":[^:']*\\.xml:[^:']*$", "");
		RecordBuffer buffer = new RecordBuffer();
		try (Connection c = ARE.getDBConnection(name); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				Record r = new Record();
				r.load(rs);
				buffer.records.add(r);
			}
		} catch (Exception e) {
			throw new RecordSetException(e);
		}
		return buffer;
	}

	@SuppressWarnings("rawtypes")
	public Vector getRecords() {
		return records;
	}

	/** The first row; an empty buffer is an error. */
	public Record getFirstRecord() throws RecordSetException {
		if (records.isEmpty())
			throw new RecordSetException("no record");
		return records.firstElement();
	}

	/** The last row, or null when there is none. */
	public Record getLastRecord() {
		return records.isEmpty() ? null : records.lastElement();
	}
}
