package com.velvora.awe.control.model;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.velvora.awe.RuntimeContext;
import com.velvora.context.ASUser;

/**
 * Stand-in for the platform's page context. Sign-in is not reproduced: the user is the one named
 * by the request parameter (or header) UserID, else the session's CurARC user, else the anonymous
 * user "".
 */
public class Page {
	private final HttpServletRequest request;

	public Page(HttpServletRequest request) {
		this.request = request;
	}

	public ASUser getUser() {
		String userId = request.getParameter("UserID");
		if (userId == null)
			userId = request.getHeader("UserID");
		if (userId != null)
			return ASUser.getUser(userId);
		HttpSession session = request.getSession(false);
		Object arc = session == null ? null : session.getAttribute("CurARC");
		return arc instanceof RuntimeContext && ((RuntimeContext) arc).getUser() != null ? ((RuntimeContext) arc).getUser() : ASUser.getUser("");
	}
}
