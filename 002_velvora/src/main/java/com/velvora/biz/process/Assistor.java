/*
 * Accessors an assistor uses to carry a JBO transaction, a Sqlca transaction, and a flag marking
 * whether that transaction is new.
 */
package com.velvora.biz.process;

import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.util.Transaction;

public interface Assistor {

	public abstract JBOTransaction getTx() ;


	public abstract void setTx(JBOTransaction tx) ;

	public abstract boolean isNewTX() ;

	public abstract void setNewTX(boolean newTX) ;

	public abstract Transaction getSqlca();

	public abstract void setSqlca(Transaction sqlca);
}
