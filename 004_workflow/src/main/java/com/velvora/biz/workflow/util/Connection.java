/*
 * Holds one connecting line between two named nodes: a label plus the names of the node it starts
 * from and the node it leads to, read and set through plain accessors.
 */
package com.velvora.biz.workflow.util;

/**
 * 连接线。
 */
public class Connection {
	private String label;
	private String fromNodeName;
	private String toNodeName;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getToNodeName() {
		return toNodeName;
	}
	public void setToNodeName(String toNodeName) {
		this.toNodeName = toNodeName;
	}
	public String getFromNodeName() {
		return fromNodeName;
	}
	public void setFromNodeName(String fromNodeName) {
		this.fromNodeName = fromNodeName;
	}
}
