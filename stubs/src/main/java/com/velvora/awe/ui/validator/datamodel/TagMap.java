package com.velvora.awe.ui.validator.datamodel;

import java.util.List;

/**
 * Stand-in for the platform's validation tag of a page: a form field, the validator bound to it
 * and the parameter values a page may set at run time.
 */
public class TagMap {
	private String tagName;
	private String validatorName;
	private Object params;

	public TagMap(String tagName, String validatorName) {
		this.tagName = tagName;
		this.validatorName = validatorName;
	}

	public String getTagName() { return tagName; }
	public String getValidatorName() { return validatorName; }
	public Object getParams() { return params; }

	public static void setTagParams(List<TagMap> tagMaps, String tagName, Object paramValues) {
		if (tagMaps == null)
			return;
		for (TagMap t : tagMaps)
			if (t.tagName.equalsIgnoreCase(tagName))
				t.params = paramValues;
	}
}
