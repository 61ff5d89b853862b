package com.velvora.biz.formatdoc.chart;

import java.awt.Color;
import java.lang.reflect.Field;

/**
 * 颜色文字转换为Color: "#RRGGBB", "RRGGBB", "r,g,b" or the name of a java.awt.Color constant;
 * null or anything else gives white, the default chart background.
 */
public class ChangeColor {
	public static Color getColor(String color) {
		if (color == null)
			return Color.WHITE;
		String s = color.trim();
		try {
			// Exactly six hex digits, no alpha. For example, "#FF0000" gives 0xFF0000, pure red.
			if (s.matches("#?[0-9a-fA-F]{6}"))
				return new Color(Integer.parseInt(s.replace("#", ""), 16));
			// A component above 255 makes Color throw IllegalArgumentException, which gives white.
			if (s.matches("\\d+\\s*,\\s*\\d+\\s*,\\s*\\d+")) {
				String[] p = s.split("\\s*,\\s*");
				return new Color(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
			}
			// The name must match a public field exactly, e.g. "red" or "RED". A field of another
			// type falls through to white.
			Field f = Color.class.getField(s);
			if (f.getType() == Color.class)
				return (Color) f.get(null);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			// unreadable colour: white
		}
		return Color.WHITE;
	}
}
