package com.velvora.dict.als.manage;

import com.velvora.are.jbo.JBOException;
import com.velvora.dict.als.cache.NameCache;

/**
 * Stand-in for the platform's user and role names (tables USER_INFO and ROLE_INFO).
 */
public class NameManager {
	public static String getUserName(String userId) throws JBOException {
		return NameCache.getName("jbo.sys.USER_INFO", "UserName", "UserID", userId);
	}

	public static String getRoleName(String roleId) throws JBOException {
		return NameCache.getName("jbo.sys.ROLE_INFO", "RoleName", "RoleID", roleId);
	}
}
