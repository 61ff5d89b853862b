package com.velvora.awe.ow.cache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;

/**
 * Stand-in for the platform's page-definition cache. The definition of a page (key "docid@dirid"
 * for type "ERPT") is its active column validations in DATAOBJECT_COL_VALIDATE (data source als),
 * given as "COLNAME=VALIDATORNAME" entries separated by ';'. Read afresh on every call.
 */
public class ObjectWindowCache {
	private static final ObjectWindowCache instance = new ObjectWindowCache();

	public static ObjectWindowCache getInstance() {
		return instance;
	}

	public String getDWContextString(String type, String key) {
		StringBuilder sb = new StringBuilder();
		try (Connection c = ARE.getDBConnection("als");
				PreparedStatement ps = c.prepareStatement("select COLNAME, VALIDATORNAME from DATAOBJECT_COL_VALIDATE where DONO=? and ISINUSE='1' order by COLNAME")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
			}
		} catch (SQLException e) {
			ARE.getLog(ObjectWindowCache.class).warn("no page definition for " + type + " " + key + ": " + e);
		}
		return sb.toString();
	}
}
