package com.velvora.are.jbo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.jbo.ql.Parser;

/**
 * Stand-in for the platform's query on a business-object class: the query text is translated once
 * (see Parser); named parameters may be bound again and the query run again.
 */
public class BizObjectQuery {
	private final BizObjectTableMapper manager;
	private final Parser.Statement statement;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public BizObjectQuery(BizObjectTableMapper manager, String jql) throws JBOException {
		this.manager = manager;
		this.statement = Parser.translate(jql, manager.getClassName());
	}

	public BizObjectQuery setParameter(String name, String value) throws JBOException {
		return bind(name, value);
	}

	public BizObjectQuery setParameter(String name, int value) throws JBOException {
		return bind(name, value);
	}

	public List<BizObject> getResultList(boolean forUpdate) throws JBOException {
		return manager.select(selectSql(forUpdate), parameters(), statement.names, 0);
	}

	public BizObject getSingleResult(boolean forUpdate) throws JBOException {
		List<BizObject> list = manager.select(selectSql(forUpdate), parameters(), statement.names, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public BizObject getSingleResult() throws JBOException {
		return getSingleResult(false);
	}

	public int getTotalCount() throws JBOException {
		return manager.select("select count(*) from (" + selectSql(false) + ") T__", parameters(), null, 1).get(0).getAttribute(0).getInt();
	}

	public int executeUpdate() throws JBOException {
		if (statement.select)
			throw new JBOException("not an update or delete: " + statement.sql);
		return manager.update(statement.sql, parameters());
	}

	private BizObjectQuery bind(String name, Object value) throws JBOException {
		if (!statement.parameters.contains(name))
			throw new JBOException("no parameter :" + name + " in: " + statement.sql);
		values.put(name, value);
		return this;
	}

	private String selectSql(boolean forUpdate) throws JBOException {
		if (!statement.select)
			throw new JBOException("not a select: " + statement.sql);
		return forUpdate && manager.inTransaction() ? statement.sql + " for update" : statement.sql;
	}

	private List<Object> parameters() throws JBOException {
		List<Object> list = new ArrayList<Object>();
		for (String name : statement.parameters) {
			if (!values.containsKey(name))
				throw new JBOException("parameter :" + name + " is not set in: " + statement.sql);
			list.add(values.get(name));
		}
		return list;
	}
}
