package com.velvora.are.dpx.recordset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.velvora.are.ARE;

/**
 * Stand-in for the platform's record provider: reads the record set's source query row by row
 * into {@link #currentRecord}, which holds every field of the record set's layout.
 */
public class DefaultDataSourceProvider {
	protected Record currentRecord;
	private Connection connection;
	private ResultSet rows;

	public DefaultDataSourceProvider() {
	}

	/** Runs the source query; fetches no row. */
	public void open(RecordSet rs) throws RecordSetException {
		currentRecord = rs.newRecord();
		try {
			connection = ARE.getDBConnection(rs.getSourceDataSource());
			PreparedStatement ps = connection.prepareStatement(rs.getSourceSql());
			for (int i = 0; i < rs.getSourceParameters().length; i++)
				ps.setObject(i + 1, rs.getSourceParameters()[i]);
			rows = ps.executeQuery();
		} catch (SQLException e) {
			close();
			throw new RecordSetException(e);
		}
	}

	/** Moves to the next source row; false when there is none. */
	public boolean next() throws SQLException {
		return rows.next();
	}

	/** Loads the current source row into currentRecord. */
	public void fillRecord() throws SQLException {
		currentRecord.load(rows);
	}

	public Record getCurrentRecord() {
		return currentRecord;
	}

	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			ARE.getLog().error("close", e);
		}
	}
}
