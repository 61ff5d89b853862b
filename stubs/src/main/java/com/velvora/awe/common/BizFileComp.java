package com.velvora.awe.common;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;

/**
 * Stand-in for the platform's file registry: one row per file path in BIZ_FILE_RECORD (data
 * source als); a path registered again keeps its number and gets the new description and catalog.
 */
public class BizFileComp {
	private static final AtomicInteger seq = new AtomicInteger();

	public static String createOrUpdateRecord(String filePath, String description, String catalogJson, String flag) throws Exception {
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		try (Connection c = ARE.getDBConnection("als")) {
			String fileNo = null;
			try (PreparedStatement ps = c.prepareStatement("select FILENO from BIZ_FILE_RECORD where FILEPATH=?")) {
				ps.setString(1, filePath);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						fileNo = rs.getString(1);
				}
			}
			String sql = fileNo == null
					? "insert into BIZ_FILE_RECORD(DESCRIPTION, CATALOG, FLAG, UPDATETIME, FILEPATH, FILENO) values(?,?,?,?,?,?)"
					: "update BIZ_FILE_RECORD set DESCRIPTION=?, CATALOG=?, FLAG=?, UPDATETIME=? where FILEPATH=? and FILENO=?";
			if (fileNo == null)
				fileNo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%03d", seq.incrementAndGet() % 1000);
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setString(1, description);
				ps.setString(2, catalogJson);
				ps.setString(3, flag);
				ps.setString(4, now);
				ps.setString(5, filePath);
				ps.setString(6, fileNo);
				ps.executeUpdate();
			}
			return fileNo;
		}
	}
}
