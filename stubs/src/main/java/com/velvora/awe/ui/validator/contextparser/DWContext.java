package com.velvora.awe.ui.validator.contextparser;

import java.util.ArrayList;
import java.util.List;

import com.velvora.awe.ui.validator.datamodel.TagMap;

/**
 * Stand-in for the platform's parsed page context: the validation tags of a page, read from the
 * text ObjectWindowCache gives ("field=validator" entries separated by ';').
 */
public class DWContext {
	private String type;
	private String key;
	private List<TagMap> tagMaps = new ArrayList<TagMap>();

	public DWContext(String definitionText, String type, String key) {
		this.type = type;
		this.key = key;
		if (definitionText != null)
			for (String entry : definitionText.split(";")) {
				int eq = entry.indexOf('=');
				if (eq > 0)
					tagMaps.add(new TagMap(entry.substring(0, eq), entry.substring(eq + 1)));
			}
	}

	public String getType() { return type; }
	public String getKey() { return key; }

	public List<TagMap> getTagMaps() {
		return tagMaps;
	}
}
