package com.velvora.awe.ui.widget;

/**
 * Stand-in for the platform's button widget: a plain HTML button.
 */
public class Button {
	private final String caption, tip, onClickScript;

	public Button(String caption, String tip, String onClickScript) {
		this.caption = caption;
		this.tip = tip;
		this.onClickScript = onClickScript;
	}

	public String getHtmlText() {
		return "<input type=\"button\" value=\"" + caption + "\" title=\"" + tip + "\" onclick=\"" + onClickScript + "\">";
	}
}
