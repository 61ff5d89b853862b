package com.velvora.awe.ui.model;

/**
 * Stand-in for a toolbar button description: name, caption and the action it runs.
 */
public class ButtonItem {
	final String name;
	final String caption;
	final String action;

	public ButtonItem(String name, String caption, String action) {
		this.name = name;
		this.caption = caption;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getAction() {
		return action;
	}
}
