/*
 * Draws one arrow between two node points. draw rotates a copy of the graphics so the target lies
 * on the negative x axis, then draws a seven-point polygon: a shaft plus a 10-pixel head whose tip
 * stops the target's radius short of the end point.
 */
package com.velvora.biz.workflow.util;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * 描述流程图向量线的数据结构
 */
public class UIArrow {
	
	private int start_x = 0;
	private int start_y = 0;
	private int end_x = 0;
	private int end_y = 0;
	private double length = 0;
	private int radii = 0;
	//箭头部分的长度
	private int arrow_len = 10;
	private Color color = Color.lightGray;
	
	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	private double rotation = 0.0D;
	
	public UIArrow(UINode preNode, UINode nextNode){
		this.start_x = preNode.getX();
		this.start_y = preNode.getY();
		this.end_x = nextNode.getX();
		this.end_y = nextNode.getY();
		this.radii = nextNode.getRadii();
	}
	
	public void draw(Graphics2D graphic){
		// Works on a copy, so the translate, rotate and colour do not leak to the caller; the copy
		// is disposed at the end.
		graphic = (Graphics2D) graphic.create();

		int dy = this.start_y - this.end_y;
		int dx = this.start_x - this.end_x;
		// For example, start (0,0), end (100,0) and radius 20 give rotation pi and length 100; the
		// tip at x -80 rotates to 80, 20 pixels short of the end.
		rotation = Math.atan2(dy, dx);
		// 计算起点到终点的距离
		if (dy == 0) {
			length = Math.abs(dx);
		} else if (dx == 0) {
			length = Math.abs(dy);
		} else {
			length = Math.sqrt(dx * dx + dy * dy);
		}

		// 以起点为原点旋转坐标系，使负x方向指向终点
		graphic.translate(this.start_x, this.start_y);
		graphic.rotate(rotation);
		graphic.setColor(color);

		// 箭头多边形，尖端停在距终点radii处
		int[] xPoints = new int[7];
		xPoints[1] = (int) -(length - this.radii
				- this.arrow_len);
		xPoints[2] = (int) -(length - this.radii
				- this.arrow_len);
		xPoints[3] = (int) -(length - this.radii);
		xPoints[4] = (int) -(length - this.radii
				- this.arrow_len);
		xPoints[5] = (int) -(length - this.radii
				- this.arrow_len);
		int[] yPoints = new int[7];
		yPoints[2] = -3;
		yPoints[4] = 3;
		graphic.drawPolygon(xPoints, yPoints, xPoints.length);
		graphic.fillPolygon(xPoints, yPoints, xPoints.length);
		graphic.dispose();
	}
}
