package com.velvora.are.jbo;

/**
 * Stand-in for the platform's manager of one business-object class (alias O in its queries).
 */
public interface BizObjectManager {
	BizObjectQuery createQuery(String jql) throws JBOException;

	String getDatabase();

	BizObjectKey getKey();

	BizObject getObject(BizObjectKey key) throws JBOException;

	BizObject newObject() throws JBOException;

	void saveObject(BizObject o) throws JBOException;

	BizObjectClass getManagedClass() throws JBOException;
}
