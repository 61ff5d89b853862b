package com.velvora.are;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.velvora.are.log.Log;
import com.velvora.are.sql.Connection;

/**
 * Stand-in for the platform's runtime: global properties, loggers and named data sources, read
 * from the settings file etc/are.xml (or the file named by the system property are.config).
 * A data source may list SQL scripts on the class path (attribute init) that are run once, before
 * its first connection is handed out; scripts not on the class path are left out.
 * Elements {@code <jbo class= table= database= label=>} configure business-object classes (see
 * com.velvora.are.jbo.JBOFactory).
 */
public class ARE {
	private static final Map<String, String> properties = new ConcurrentHashMap<String, String>();
	private static final Map<String, Element> dataSources = new HashMap<String, Element>();
	private static final Set<String> initialized = new HashSet<String>();
	private static Element settings;

	static {
		File file = new File(System.getProperty("are.config", "etc/are.xml"));
		if (file.isFile()) {
			try {
				settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + file, e);
			}
			for (Element e : elements("property"))
				properties.put(e.getAttribute("name"), e.getAttribute("value"));
			for (Element e : elements("datasource"))
				dataSources.put(e.getAttribute("name"), e);
		}
	}

	/** The elements of the settings file with the given tag, in document order. */
	public static java.util.List<Element> elements(String tag) {
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		if (settings != null) {
			NodeList nodes = settings.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++)
				list.add((Element) nodes.item(i));
		}
		return list;
	}

	public static Log getLog() {
		return new Log("ARE");
	}

	public static Log getLog(Class<?> c) {
		return new Log(c.getName());
	}

	public static String getProperty(String name) {
		return properties.get(name);
	}

	public static void setProperty(String name, String value) {
		if (value == null)
			throw new IllegalArgumentException("property " + name + " has no value");
		properties.put(name, value);
	}

	/** Replaces each tag ${name} by the property name (or else the system property name). */
	public static String replaceARETags(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String v = properties.containsKey(m.group(1)) ? properties.get(m.group(1)) : System.getProperty(m.group(1));
			m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		return m.appendTail(b).toString();
	}

	public static Connection getDBConnection(String dataSourceName) throws SQLException {
		Element ds = dataSources.get(dataSourceName);
		if (ds == null)
			throw new SQLException("unknown data source: " + dataSourceName);
		java.sql.Connection c = DriverManager.getConnection(ds.getAttribute("url"), ds.getAttribute("user"), ds.getAttribute("password"));
		synchronized (initialized) {
			for (String script : ds.getAttribute("init").split("[,\\s]+")) {
				// a script not on this program's class path belongs to a part not run here
				if (script.length() > 0 && ARE.class.getClassLoader().getResource(script) != null
						&& initialized.add(ds.getAttribute("url") + "|" + script)) {
					try (Statement st = c.createStatement()) {
						st.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
					}
				}
			}
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					try {
						return method.invoke(c, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
