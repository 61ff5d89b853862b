package com.velvora.awe;

import com.velvora.context.ASUser;

/**
 * Stand-in for the platform's session context (kept in the HttpSession under "CurARC"): the
 * signed-in user.
 */
public class RuntimeContext {
	private final ASUser user;

	public RuntimeContext(ASUser user) {
		this.user = user;
	}

	public ASUser getUser() {
		return user;
	}
}
