package com.velvora.are.dpx.recordset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's record: named fields, looked up without regard to case.
 */
public class Record {
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	public Field getField(String name) {
		return fields.get(name.toUpperCase());
	}

	public Collection<Field> getFields() {
		return fields.values();
	}

	/** Adds a field (null) unless the record has it already. */
	public void addField(String name) {
		fields.putIfAbsent(name.toUpperCase(), new Field(name.toUpperCase()));
	}

	/** Sets every field to NULL, then copies the current row of rs into the fields of the same names. */
	public void load(ResultSet rs) throws SQLException {
		for (Field f : fields.values())
			f.setValue((Object) null);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			addField(md.getColumnLabel(i));
			getField(md.getColumnLabel(i)).setValue(rs.getObject(i));
		}
	}
}
