package com.velvora.biz.process.util;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;

/**
 * A user as the process service needs it: name and organisation (USER_INFO.BelongOrg and its
 * ORG_INFO name). An unknown user, or one without an organisation row, gets empty texts.
 */
public class PSUserObject {
	private String userName = "";
	private String orgID = "";
	private String orgName = "";

	public static PSUserObject getUser(String userID) throws Exception {
		PSUserObject user = new PSUserObject();
		BizObject u = JBOFactory.getBizObjectManager("jbo.sys.USER_INFO")
				.createQuery("select UserName,BelongOrg from O where UserID=:UserID").setParameter("UserID", userID)
				.getSingleResult(false);
		// An unknown user keeps all three texts as "", so callers can use the getters without null
		// checks.
		if (u == null) return user;
		user.userName = text(u.getAttribute("UserName").getString());
		user.orgID = text(u.getAttribute("BelongOrg").getString());
		// Looked up even when BelongOrg is empty; finding no organisation row leaves orgName "".
		BizObject o = JBOFactory.getBizObjectManager("jbo.sys.ORG_INFO")
				.createQuery("select OrgName from O where OrgID=:OrgID").setParameter("OrgID", user.orgID)
				.getSingleResult(false);
		if (o != null) user.orgName = text(o.getAttribute("OrgName").getString());
		return user;
	}

	/**
	 * Turns a null column into "", so no getter ever returns null.
	 */
	private static String text(String s) {
		return s == null ? "" : s;
	}

	public String getUserName() {
		return userName;
	}

	public String getOrgID() {
		return orgID;
	}

	public String getOrgName() {
		return orgName;
	}
}
