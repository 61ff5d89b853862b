package com.velvora.awe.dw.ui.validator.server;

import javax.servlet.http.HttpServletRequest;

import com.velvora.awe.ui.validator.ValidateRule;

/**
 * Stand-in for the platform's server-side validator: checks one value against one rule (see
 * ValidateRule for the types). Empty values pass every type but Require.
 */
public class ServerValidator {
	private HttpServletRequest request;

	public void setRequest(HttpServletRequest r) {
		request = r;
	}

	public boolean singleValidate(ValidateRule rule, String value) {
		String type = rule.getType() == null ? "" : rule.getType();
		if (type.equalsIgnoreCase("Require"))
			return value != null && value.trim().length() > 0;
		if (value == null || value.length() == 0)
			return true;
		try {
			if (type.equalsIgnoreCase("Regular"))
				return rule.getRegular() == null || value.matches(rule.getRegular());
			if (type.equalsIgnoreCase("Length"))
				return value.length() <= Integer.parseInt(rule.getFunction().trim());
			if (type.equalsIgnoreCase("Range")) {
				double d = Double.parseDouble(value);
				return (isBlank(rule.getMin()) || d >= Double.parseDouble(rule.getMin()))
						&& (isBlank(rule.getMax()) || d <= Double.parseDouble(rule.getMax()));
			}
			if (type.equalsIgnoreCase("Compare"))
				return request == null || value.equals(request.getParameter(rule.getCompareto()));
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
