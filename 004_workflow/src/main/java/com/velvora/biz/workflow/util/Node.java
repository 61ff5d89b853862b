/*
 * Holds one flow-model phase: a name and label fixed at construction, plus a type, a layout box
 * (left, top, width, height) and a postscript that can be set later, and its out-going
 * connections. Everything beyond the two final fields is plain get and set.
 */
package com.velvora.biz.workflow.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow-model node: one FLOW_MODEL row (phase number, name, type, position, size, postscript)
 * with its out-going connections in order.
 */
public class Node {
	private final String name;
	private final String label;
	private String type;
	private int left;
	private int top;
	private int width;
	private int height;
	private String postScript;
	/**
	 * Starts empty and is never replaced; getConnections hands out this same list, so connections
	 * are added through it, in order.
	 */
	private final List<Connection> connections = new ArrayList<Connection>();

	public Node(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getPostScript() {
		return postScript;
	}

	public void setPostScript(String postScript) {
		this.postScript = postScript;
	}

	public List<Connection> getConnections() {
		return connections;
	}
}
