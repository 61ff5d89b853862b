package com.velvora.biz.process.action;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.log.Log;
import com.velvora.awe.util.Transaction;
import com.velvora.biz.process.Assistor;

/**
 * Base of the business task and activity actions: the configured object and task classes of a
 * process definition (BaseBizProcessConfiguration) and the transaction the action works in. A page
 * hands over its transaction with setTx or setSqlca and keeps commit and rollback to itself; without
 * one, getTx opens a transaction that commitTx and rollbackTx then end. Only the creator of a
 * transaction commits or rolls it back.
 */
public class BaseAssistor extends BaseBizProcessConfiguration implements Assistor {
	private JBOTransaction tx;
	private Transaction sqlca;
	private boolean newTX = false;
	private Log log = ARE.getLog(getClass());

	/** The transaction set, else the page's Sqlca, else a new one owned here. */
	@SuppressWarnings("deprecation")
	public JBOTransaction getTx() {
		// A page's Sqlca serves as the transaction, and newTX stays false, so commit and rollback
		// stay with the page.
		if (tx == null && sqlca != null) tx = sqlca;
		if (tx == null) {
			tx = JBOFactory.getFactory().createTransaction();
			newTX = true;
		}
		return tx;
	}

	/** null opens a new transaction owned here. */
	@SuppressWarnings("deprecation")
	public void setTx(JBOTransaction tx) {
		// Passing a caller's transaction clears ownership. Passing null opens one owned here.
		newTX = tx == null;
		this.tx = tx == null ? JBOFactory.getFactory().createTransaction() : tx;
	}

	public boolean isNewTX() {
		return newTX;
	}

	/**
	 * Setting true makes commitTx and rollbackTx end a transaction they did not open.
	 */
	public void setNewTX(boolean newTX) {
		this.newTX = newTX;
	}

	public Transaction getSqlca() {
		return sqlca;
	}

	public void setSqlca(Transaction sqlca) {
		this.sqlca = sqlca;
	}

	/** Commits a transaction opened here; a failed commit is rolled back and logged. */
	protected void commitTx() {
		// Nothing happens if getTx or setTx was never called, or if the transaction belongs to the
		// caller.
		if (tx == null || !newTX) return;
		try {
			tx.commit();
		} catch (JBOException e) {
			log.debug("事务提交异常", e);
			// A failed commit is followed by a rollback, so the transaction opened here is not
			// left open.
			rollbackTx();
		}
	}

	/** Rolls back a transaction opened here; a caller's transaction is left to the caller. */
	protected void rollbackTx() {
		if (tx == null || !newTX) return;
		try {
			tx.rollback();
		} catch (JBOException e) {
			log.debug("事务回滚异常", e);
		}
	}
}
