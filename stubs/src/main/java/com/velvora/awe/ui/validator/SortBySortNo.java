package com.velvora.awe.ui.validator;

import java.util.Comparator;

/**
 * Stand-in for the platform's rule order: by numeric sort number, rules without one last.
 */
public class SortBySortNo implements Comparator<ValidateRule> {
	public int compare(ValidateRule a, ValidateRule b) {
		return Integer.compare(no(a), no(b));
	}

	private static int no(ValidateRule r) {
		try {
			return Integer.parseInt(r.getSortno().trim());
		} catch (RuntimeException e) {
			return Integer.MAX_VALUE;
		}
	}
}
