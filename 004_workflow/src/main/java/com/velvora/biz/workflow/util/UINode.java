package com.velvora.biz.workflow.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A node as drawn in the flow image: a 32x32 icon centred at (x, y) with its label below.
 * The icon is read from baseImagePath + "/" + node type + ".png" (START.png, TASK.png, END.png,
 * ...), by URL when the base path is an http/https address, else as a file; the placeholders ship
 * in the jar under images/flow. Without an icon a circle is drawn.
 */
public class UINode {
	/**
	 * Half of the 32-pixel icon, and also the distance arrows stop short of the centre.
	 */
	private static final int RADII = 16;
	private final String baseImagePath;
	private String nodeName;
	private String nodeType;
	private String label;
	private int x;
	private int y;
	private int width;
	private int height;
	private int connetedCount;
	// {toNodeName, label} pairs
	private final List<String[]> outNodes = new ArrayList<String[]>();

	public UINode(String baseImagePath) {
		this.baseImagePath = baseImagePath;
	}

	/** The node of that name in the list, or null. */
	public static UINode findNodeByName(String name, List nodes) {
		for (Object o : nodes) {
			UINode node = (UINode) o;
			// Nodes without a name never match, and the first match wins.
			if (node.nodeName != null && node.nodeName.equals(name)) return node;
		}
		return null;
	}

	public void draw(Graphics2D graphic) throws IOException {
		String path = baseImagePath + "/" + nodeType + ".png";
		BufferedImage img = null;
		// A URL is read without an existence check, so an IOException from it reaches the caller.
		if (baseImagePath.startsWith("http://") || baseImagePath.startsWith("https://")) {
			img = ImageIO.read(new URL(path));
		} else if (new File(path).isFile()) {
			img = ImageIO.read(new File(path));
		}
		if (img != null) {
			// The icon is scaled to 32x32 whatever the file's size, with its top-left at (x-16,
			// y-16).
			graphic.drawImage(img, x - RADII, y - RADII, 2 * RADII, 2 * RADII, null);
		} else {
			graphic.setColor(Color.darkGray);
			graphic.drawOval(x - RADII, y - RADII, 2 * RADII, 2 * RADII);
		}
		if (label != null) {
			graphic.setColor(Color.black);
			FontMetrics fm = graphic.getFontMetrics();
			// The label is centred under the icon with its baseline 14 px below the icon's bottom
			// edge: a 40 px label at (100, 50) starts at x 80 on baseline y 80.
			graphic.drawString(label, x - fm.stringWidth(label) / 2, y + RADII + 14);
		}
	}

	/** Radius of the icon; arrows stop this far short of the centre. */
	public int getRadii() {
		return RADII;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List getOutNodes() {
		return outNodes;
	}

	/** How many run-order numbers are already printed at this node. */
	public int getConnetedCount() {
		return connetedCount;
	}

	public void setConnetedCount(int connetedCount) {
		this.connetedCount = connetedCount;
	}
}
