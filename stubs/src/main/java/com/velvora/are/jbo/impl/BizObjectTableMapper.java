package com.velvora.are.jbo.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's manager of a class stored in one table, over JDBC. Without a
 * transaction each call uses its own auto-committed connection; joined to one, it uses the
 * transaction's connection.
 */
public class BizObjectTableMapper implements BizObjectManager {
	private static final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();
	private final String className, table, database;
	private LocalTransaction tx;

	/** Columns (upper-case name to type code and label) and primary key of a table. */
	public static class Table {
		public final Map<String, DataElement> columns = new LinkedHashMap<String, DataElement>();
		public final List<String> keys = new ArrayList<String>();
	}

	/** Work done on a connection. */
	public interface Work<T> {
		T run(Connection c) throws SQLException, JBOException;
	}

	public BizObjectTableMapper(String className, String table, String database) {
		this.className = className;
		this.table = table;
		this.database = database;
	}

	public String getTable() {
		return table;
	}

	void setTransaction(LocalTransaction tx) {
		this.tx = tx;
	}

	public boolean inTransaction() {
		return tx != null;
	}

	public String getClassName() {
		return className;
	}

	public BizObjectQuery createQuery(String jql) throws JBOException {
		return new BizObjectQuery(this, jql);
	}

	public String getDatabase() {
		return database;
	}

	public BizObjectKey getKey() {
		return new BizObjectKey();
	}

	public BizObject getObject(BizObjectKey key) throws JBOException {
		StringBuilder sql = new StringBuilder("select * from " + table + " where 1=1");
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : key.getAttributeValues().entrySet()) {
			sql.append(" and ").append(column(e.getKey())).append("=?");
			values.add(e.getValue());
		}
		List<BizObject> list = select(sql.toString(), values, null, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public BizObject newObject() throws JBOException {
		StateBizObject o = new StateBizObject(table().columns.keySet());
		for (DataElement c : table().columns.values())
			o.getAttributes().add(new DataElement(c.getName(), c.getLabel(), c.getType(), null));
		return o;
	}

	/** Inserts a new object; updates a loaded one by its key (the table's primary key). */
	public void saveObject(BizObject o) throws JBOException {
		StateBizObject s = (StateBizObject) o;
		Table t = table();
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (DataElement e : s.getAttributes()) {
			String name = e.getName().toUpperCase();
			if (t.columns.containsKey(name) && (s.isLoaded() ? !Objects.equals(e.getValue(), s.getOriginalValue(name)) : e.getValue() != null)) {
				names.add(name);
				values.add(e.getValue());
			}
		}
		if (!s.isLoaded()) {
			update("insert into " + table + " (" + String.join(",", names) + ") values ("
					+ String.join(",", java.util.Collections.nCopies(names.size(), "?")) + ")", values);
		} else if (!names.isEmpty()) {
			StringBuilder sql = new StringBuilder("update " + table + " set " + String.join("=?,", names) + "=? where 1=1");
			for (String k : t.keys.isEmpty() ? new ArrayList<String>(t.columns.keySet()) : t.keys) {
				if (s.getAttribute(k) == null) {
					if (t.keys.isEmpty())
						continue;
					throw new JBOException("cannot update " + className + ": key " + k + " was not loaded");
				}
				Object v = s.getOriginalValue(k);
				sql.append(" and ").append(k).append(v == null ? " is null" : "=?");
				if (v != null)
					values.add(v);
			}
			if (update(sql.toString(), values) == 0)
				throw new JBOException("cannot update " + className + ": row not found");
		}
		s.markLoaded();
	}

	public BizObjectClass getManagedClass() throws JBOException {
		return JBOFactory.getFactory().getClass(className);
	}

	/** Runs work on the transaction's connection, or on a connection of its own. */
	public <T> T execute(Work<T> work) throws JBOException {
		try {
			if (tx != null)
				return work.run(tx.getConnection(database));
			try (Connection c = ARE.getDBConnection(database)) {
				return work.run(c);
			}
		} catch (SQLException e) {
			throw new JBOException(className + ": " + e.getMessage(), e);
		}
	}

	/** Runs a select; each row becomes a loaded object, its attributes named after names where they match. */
	public List<BizObject> select(String sql, List<Object> values, List<String> names, int max) throws JBOException {
		java.util.Set<String> columns = table().columns.keySet();
		return execute(c -> {
			try (PreparedStatement ps = prepare(c, sql, values); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<BizObject> list = new ArrayList<BizObject>();
				while ((max <= 0 || list.size() < max) && rs.next()) {
					StateBizObject o = new StateBizObject(columns);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						String name = md.getColumnLabel(i);
						for (String n : names == null ? new ArrayList<String>() : names)
							if (n.equalsIgnoreCase(name))
								name = n;
						int type = md.getColumnType(i);
						Object v = type == Types.CLOB ? rs.getString(i) : type == Types.BLOB ? rs.getBytes(i) : rs.getObject(i);
						o.getAttributes().add(new DataElement(name, name, typeCode(type), v));
					}
					o.markLoaded();
					list.add(o);
				}
				return list;
			}
		});
	}

	/** Runs an insert, update or delete and returns the number of rows changed. */
	public int update(String sql, List<Object> values) throws JBOException {
		return execute(c -> {
			try (PreparedStatement ps = prepare(c, sql, values)) {
				return ps.executeUpdate();
			}
		});
	}

	private static PreparedStatement prepare(Connection c, String sql, List<Object> values) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else
				ps.setObject(i + 1, values.get(i));
		}
		return ps;
	}

	private String column(String name) throws JBOException {
		if (!table().columns.containsKey(name.toUpperCase()))
			throw new JBOException(className + " has no attribute " + name);
		return name.toUpperCase();
	}

	/** The table's columns and key, read once from the JDBC metadata. */
	public Table table() throws JBOException {
		Table t = tables.get(database + "|" + table);
		if (t != null)
			return t;
		Table read = execute(c -> {
			Table r = new Table();
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getColumns(null, c.getSchema(), table.toUpperCase(), null)) {
				while (rs.next()) {
					String name = rs.getString("COLUMN_NAME"), remarks = rs.getString("REMARKS");
					r.columns.put(name, new DataElement(name, remarks == null || remarks.isEmpty() ? name : remarks,
							typeCode(rs.getInt("DATA_TYPE")), null));
				}
			}
			try (ResultSet rs = md.getPrimaryKeys(null, c.getSchema(), table.toUpperCase())) {
				while (rs.next())
					r.keys.add(rs.getString("COLUMN_NAME"));
			}
			return r;
		});
		if (read.columns.isEmpty())
			throw new JBOException("no table " + table + " for " + className + " in data source " + database);
		tables.put(database + "|" + table, read);
		return read;
	}

	private static byte typeCode(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return DataElement.INT;
		case Types.BIGINT:
			return DataElement.LONG;
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return DataElement.DOUBLE;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return DataElement.DATE;
		case Types.BOOLEAN: case Types.BIT:
			return DataElement.BOOLEAN;
		default:
			return DataElement.STRING;
		}
	}
}
