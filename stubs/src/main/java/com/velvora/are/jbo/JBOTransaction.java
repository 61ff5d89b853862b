package com.velvora.are.jbo;

import com.velvora.awe.util.Transaction;

/**
 * Stand-in for the platform's object-query transaction: managers and web transactions joined to it
 * work on its connection and are committed or rolled back with it.
 */
public interface JBOTransaction {
	void join(BizObjectManager m) throws JBOException;

	void join(Transaction sqlca) throws JBOException;

	void commit() throws JBOException;

	void rollback() throws JBOException;
}
