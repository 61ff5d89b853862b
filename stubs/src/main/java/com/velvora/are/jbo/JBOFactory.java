package com.velvora.are.jbo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import com.velvora.are.ARE;
import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.jbo.impl.LocalTransaction;
import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's business-object factory. A class name such as jbo.sys.FLOW_TASK is
 * stored in the table named by its last part, in data source "als", unless etc/are.xml says
 * otherwise with an element like {@code <jbo class="jbo.app.FORMATDOC_DATA" table="AWE_ERPT_DATA"
 * database="als" label="..."/>}; the classes named there are the registered ones.
 */
public class JBOFactory {
	private static final JBOFactory factory = new JBOFactory();
	private final Map<String, Element> classes = new LinkedHashMap<String, Element>();
	private final Map<String, BizObjectClass> metadata = new ConcurrentHashMap<String, BizObjectClass>();

	private JBOFactory() {
		for (Element e : ARE.elements("jbo"))
			classes.put(e.getAttribute("class"), e);
	}

	public static JBOFactory getFactory() {
		return factory;
	}

	public BizObjectManager getManager(String className) throws JBOException {
		return new BizObjectTableMapper(className, getTable(className), setting(className, "database", "als"));
	}

	public static BizObjectManager getBizObjectManager(String className) throws JBOException {
		return factory.getManager(className);
	}

	/** A manager whose work runs inside tx (none when tx is null). */
	public static BizObjectManager getBizObjectManager(JBOTransaction tx, String className) throws JBOException {
		BizObjectManager m = factory.getManager(className);
		if (tx != null)
			tx.join(m);
		return m;
	}

	public static BizObjectQuery createBizObjectQuery(String className, String jql) throws JBOException {
		return factory.getManager(className).createQuery(jql);
	}

	public static JBOTransaction createJBOTransaction() throws JBOException {
		return new LocalTransaction();
	}

	@Deprecated
	public JBOTransaction createTransaction() {
		return new LocalTransaction();
	}

	public String[] getClasses() throws JBOException {
		return classes.keySet().toArray(new String[0]);
	}

	/** The class's label (setting label, else its name) and attributes (its table's columns). */
	public BizObjectClass getClass(String className) throws JBOException {
		BizObjectClass c = metadata.get(className);
		if (c == null) {
			BizObjectTableMapper m = (BizObjectTableMapper) getManager(className);
			List<DataElement> list = new ArrayList<DataElement>(m.table().columns.values());
			c = new BizObjectClass(setting(className, "label", className), list.toArray(new DataElement[0]));
			metadata.put(className, c);
		}
		return c;
	}

	/** The table a class is stored in. */
	public String getTable(String className) {
		return setting(className, "table", className.substring(className.lastIndexOf('.') + 1));
	}

	private String setting(String className, String attribute, String otherwise) {
		Element e = classes.get(className);
		return e == null || e.getAttribute(attribute).isEmpty() ? otherwise : e.getAttribute(attribute);
	}
}
