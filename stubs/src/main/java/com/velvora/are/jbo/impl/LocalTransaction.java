package com.velvora.are.jbo.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.util.Transaction;

/**
 * The stand-in's transaction: one connection per data source, opened on first use without
 * auto-commit. A joined transaction hands its later work to this one's connections, and is
 * committed or rolled back with it.
 */
public class LocalTransaction implements JBOTransaction {
	private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
	private final List<LocalTransaction> joined = new ArrayList<LocalTransaction>();
	private LocalTransaction owner;

	/** The connection of this transaction (or of the one it joined) to the data source. */
	public Connection getConnection(String database) throws SQLException {
		if (owner != null)
			return owner.getConnection(database);
		Connection c = connections.get(database);
		if (c == null) {
			c = ARE.getDBConnection(database);
			c.setAutoCommit(false);
			connections.put(database, c);
		}
		return c;
	}

	public void join(BizObjectManager m) throws JBOException {
		((BizObjectTableMapper) m).setTransaction(this);
	}

	public void join(Transaction sqlca) throws JBOException {
		LocalTransaction t = sqlca;
		if (t != this && !joined.contains(t)) {
			t.owner = this;
			joined.add(t);
		}
	}

	public void commit() throws JBOException {
		end(true);
	}

	public void rollback() throws JBOException {
		end(false);
	}

	private void end(boolean commit) throws JBOException {
		SQLException failure = null;
		for (LocalTransaction t : joined)
			try {
				t.end(commit);
			} catch (JBOException e) {
				failure = (SQLException) e.getCause();
			}
		for (Connection c : connections.values()) {
			try {
				if (commit)
					c.commit();
				else
					c.rollback();
			} catch (SQLException e) {
				failure = e;
			}
			try {
				c.close();
			} catch (SQLException e) {
				// already failed or closed
			}
		}
		connections.clear();
		if (failure != null)
			throw new JBOException((commit ? "commit" : "rollback") + " failed: " + failure.getMessage(), failure);
	}
}
