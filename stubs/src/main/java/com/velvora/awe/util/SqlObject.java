package com.velvora.awe.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.ql.Parser;

/**
 * Stand-in for the web layer's native SQL statement with named parameters :name.
 */
public class SqlObject {
	private final String sql;
	private final Map<String, String> values = new HashMap<String, String>();

	public SqlObject(String sql) {
		this.sql = sql;
	}

	public SqlObject setParameter(String name, String value) {
		values.put(name, value);
		return this;
	}

	/** The table a business-object class is stored in. */
	public static String getTable(String jboClassName) {
		return JBOFactory.getFactory().getTable(jboClassName);
	}

	/** The statement on c with every :name replaced by a bound JDBC parameter. */
	public PreparedStatement prepare(Connection c) throws SQLException {
		List<String> names = new ArrayList<String>();
		String text;
		try {
			text = Parser.scan(sql, names, null, sql);
		} catch (JBOException e) {
			throw new SQLException(e.getMessage(), e);
		}
		PreparedStatement ps = c.prepareStatement(text);
		for (int i = 0; i < names.size(); i++) {
			if (!values.containsKey(names.get(i))) {
				ps.close();
				throw new SQLException("parameter :" + names.get(i) + " is not set in: " + sql);
			}
			if (values.get(names.get(i)) == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else
				ps.setString(i + 1, values.get(names.get(i)));
		}
		return ps;
	}
}
