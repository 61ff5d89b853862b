package com.velvora.awe.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.velvora.are.jbo.impl.LocalTransaction;

/**
 * Stand-in for the web layer's transaction ("Sqlca"): native SQL on one data source, in a
 * transaction that is also a JBOTransaction (JBO managers and other transactions may join it).
 */
public class Transaction extends LocalTransaction {
	private final String database;

	public Transaction(String database) {
		this.database = database;
	}

	public String getDatabase() {
		return database;
	}

	public ASResultSet getASResultSet(SqlObject so) throws SQLException {
		return new ASResultSet(so.prepare(getConnection(database)).executeQuery());
	}

	public int executeSQL(SqlObject so) throws SQLException {
		try (PreparedStatement ps = so.prepare(getConnection(database))) {
			return ps.executeUpdate();
		}
	}
}
