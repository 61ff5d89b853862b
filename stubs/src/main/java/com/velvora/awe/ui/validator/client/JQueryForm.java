package com.velvora.awe.ui.validator.client;

import java.util.List;
import java.util.Vector;

import com.velvora.awe.ui.validator.ValidateRule;
import com.velvora.awe.ui.validator.datamodel.TagMap;

/**
 * Stand-in for the platform's client-side validation script: a JavaScript object literal naming
 * the form and listing each rule (field name quoted with the chosen quote character).
 */
public class JQueryForm {
	private final String dono;
	private final List<TagMap> tagMaps;
	private String quote = "'";

	public JQueryForm(String dono, List<TagMap> tagMaps) {
		this.dono = dono;
		this.tagMaps = tagMaps;
	}

	public void setColNameEx(String quote) {
		this.quote = quote;
	}

	public String generate(String webRootPath, String formName, Vector<ValidateRule> rules) {
		StringBuilder sb = new StringBuilder("{form:" + js(formName) + ",root:" + js(webRootPath) + ",dono:" + js(dono)
				+ ",tags:" + (tagMaps == null ? 0 : tagMaps.size()) + ",rules:[");
		for (int i = 0; rules != null && i < rules.size(); i++) {
			ValidateRule r = rules.get(i);
			sb.append(i > 0 ? "," : "").append("{field:").append(quote).append(r.getControlto()).append(quote)
					.append(",type:").append(js(r.getType())).append(",regular:").append(js(r.getRegular()))
					.append(",fn:").append(js(r.getFunction())).append(",min:").append(js(r.getMin()))
					.append(",max:").append(js(r.getMax())).append(",msg:").append(js(r.getErrmsg())).append('}');
		}
		return sb.append("]}").toString();
	}

	private static String js(String s) {
		if (s == null)
			return "null";
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("</", "<\\/") + "\"";
	}
}
