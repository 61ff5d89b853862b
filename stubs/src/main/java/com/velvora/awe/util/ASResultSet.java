package com.velvora.awe.util;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the web layer's result set; closing it closes its statement.
 */
public class ASResultSet implements AutoCloseable {
	private final ResultSet rs;

	public ASResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public String getString(String column) throws SQLException {
		return rs.getString(column);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public InputStream getBinaryStream(String column) throws SQLException {
		return rs.getBinaryStream(column);
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public void close() throws SQLException {
		rs.getStatement().close();
	}
}
