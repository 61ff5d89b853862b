package com.velvora.are.jbo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.velvora.are.lang.DataElement;

/**
 * Stand-in for the platform's business object: an ordered list of named attributes (names matched
 * without regard to case). Objects of a class's own table know its columns, so an attribute that is
 * not yet held can still be set when the table has that column.
 */
public class BizObject {
	protected final List<DataElement> attributes = new ArrayList<DataElement>();
	private final Set<String> columns;

	/** @param columns the upper-case column names of the class's table that may be set, or null */
	public BizObject(Set<String> columns) {
		this.columns = columns;
	}

	public DataElement getAttribute(String name) {
		int i = indexOfAttribute(name);
		return i < 0 ? null : attributes.get(i);
	}

	public DataElement getAttribute(int index) {
		return attributes.get(index);
	}

	public int indexOfAttribute(String name) {
		for (int i = 0; i < attributes.size(); i++)
			if (attributes.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** The attributes in order (used by JsonEncoder and the managers). */
	public List<DataElement> getAttributes() {
		return attributes;
	}

	public String getString(String name) throws JBOException {
		return attribute(name).getString();
	}

	public String getString(int index) {
		return getAttribute(index).getString();
	}

	public int getInt(String name) throws JBOException {
		return attribute(name).getInt();
	}

	public BizObject setAttributeValue(String name, Object value) throws JBOException {
		DataElement e = getAttribute(name);
		if (e == null) {
			if (columns == null || !columns.contains(name.toUpperCase()))
				throw new JBOException("no attribute " + name);
			e = new DataElement(name.toUpperCase(), name, DataElement.STRING, null);
			attributes.add(e);
		}
		e.setValue(value);
		return this;
	}

	/** Copies the value of each attribute of source that this object has or may have. */
	public void setAttributesValue(BizObject source) throws JBOException {
		for (DataElement e : source.attributes)
			if (getAttribute(e.getName()) != null || columns != null && columns.contains(e.getName().toUpperCase()))
				setAttributeValue(e.getName(), e.getValue());
	}

	private DataElement attribute(String name) throws JBOException {
		DataElement e = getAttribute(name);
		if (e == null)
			throw new JBOException("no attribute " + name);
		return e;
	}
}
