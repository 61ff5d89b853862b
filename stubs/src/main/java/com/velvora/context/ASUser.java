package com.velvora.context;

import com.velvora.are.jbo.JBOException;
import com.velvora.awe.util.Transaction;
import com.velvora.dict.als.cache.NameCache;

/**
 * Stand-in for the platform's signed-in user (sign-in itself is not reproduced): a user id.
 */
public class ASUser {
	private final String userID;

	private ASUser(String userID) {
		this.userID = userID;
	}

	/** The user with that id; "" gives the anonymous user. */
	public static ASUser getUser(String userId) {
		return new ASUser(userId);
	}

	public static ASUser getUser(String userId, Transaction Sqlca) {
		return new ASUser(userId);
	}

	public String getUserID() {
		return userID;
	}

	/** The user's organisation (USER_INFO.BelongOrg); null for an unknown user. */
	public String getOrgID() throws JBOException {
		return NameCache.getName("jbo.sys.USER_INFO", "BelongOrg", "UserID", userID);
	}
}
