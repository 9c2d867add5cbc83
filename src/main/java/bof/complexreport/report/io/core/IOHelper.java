/*
 * Builds CSS declaration text for report fonts and cell borders from static methods that share no
 * state. createCSSFont joins family, size, weight, style, colour and decoration declarations, each
 * ending in a semicolon. The border overloads map a side code and a line-style code to one border
 * declaration; the Color overload first turns the colour into hex text through toCSSColor.
 */
package bof.complexreport.report.io.core;

import bof.complexreport.base.FRFont;

import java.awt.Color;
import java.awt.Font;

/**
 * CSS text for fonts and borders of styles. Border sides: -1 all, 1 top, 2 left, 3 bottom,
 * 4 right. Border line styles are the POI HSSF codes: 0 none, 1 thin, 2 medium, 3 dashed, 4 hair,
 * 5 thick, 6 double, 7 dotted, 8 medium dashed, 9 dash-dot, 10 medium dash-dot, 11 dash-dot-dot,
 * 12 medium dash-dot-dot, 13 slanted dash-dot. Style 0 gives a zero-width line in the given colour.
 */
public final class IOHelper {

	private IOHelper() {
	}

	/** "font-family:..;font-size:Npx;[font-weight:bold;][font-style:italic;]color:#rrggbb;[text-decoration:..;]". */
	public static String createCSSFont(FRFont font) {
		// A null font gives the empty string, so callers can append the result without a check.
		if (font == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String family = font.getName();
		if (family != null && family.length() > 0) {
			// A semicolon in the family name would end the declaration early, so it becomes a
			// blank.
			sb.append("font-family:").append(family.replace(';', ' ').replace('"', '\'')).append(';');
		}
		// The size is written as pixels without conversion, e.g. size 12 gives "font-size:12px;".
		sb.append("font-size:").append(font.getSize()).append("px;");
		if ((font.getStyle() & Font.BOLD) != 0) {
			sb.append("font-weight:bold;");
		}
		if ((font.getStyle() & Font.ITALIC) != 0) {
			sb.append("font-style:italic;");
		}
		if (font.getForeground() != null) {
			sb.append("color:").append(toCSSColor(font.getForeground())).append(';');
		}
		// Any non-zero underline code counts as underlined.
		boolean underline = font.getUnderline() != 0;
		boolean strike = font.isStrikethrough();
		if (underline || strike) {
			sb.append("text-decoration:");
			if (underline) {
				sb.append("underline");
			}
			if (strike) {
				// Both decorations share one property, e.g. "text-decoration:underline
				// line-through;".
				sb.append(underline ? " " : "").append("line-through");
			}
			sb.append(';');
		}
		return sb.toString();
	}

	public static String createCSSBorder(int side, int lineStyle, Color color) {
		return createCSSBorder(side, lineStyle, color == null ? "#000000" : toCSSColor(color));
	}

	/** e.g. createCSSBorder(1, 1, "#000000") gives "border-top:1px solid #000000;". */
	public static String createCSSBorder(int side, int lineStyle, String cssColor) {
		String property;
		switch (side) {
		case 1:
			property = "border-top";
			break;
		case 2:
			property = "border-left";
			break;
		case 3:
			property = "border-bottom";
			break;
		case 4:
			property = "border-right";
			break;
		default:
			property = "border";
		}
		// A null or empty colour text falls back to black.
		String color = cssColor == null || cssColor.length() == 0 ? "#000000" : cssColor;
		String width;
		String kind;
		switch (lineStyle) {
		case 0:
			width = "0px";
			kind = "solid";
			break;
		case 1:
			width = "1px";
			kind = "solid";
			break;
		case 2:
			width = "2px";
			kind = "solid";
			break;
		case 3:
		// CSS has no dash-dot border style, so dash-dot is drawn as a thin dashed line.
		case 9:
			width = "1px";
			kind = "dashed";
			break;
		case 4:
		case 7:
		case 11:
			width = "1px";
			kind = "dotted";
			break;
		case 5:
			width = "3px";
			kind = "solid";
			break;
		case 6:
			width = "3px";
			kind = "double";
			break;
		case 8:
		case 10:
		case 13:
			width = "2px";
			kind = "dashed";
			break;
		case 12:
			width = "2px";
			kind = "dotted";
			break;
		// An unknown style code draws as a thin solid line.
		default:
			width = "1px";
			kind = "solid";
		}
		return property + ":" + width + " " + kind + " " + color + ";";
	}

	/** "#rrggbb" of a colour. */
	public static String toCSSColor(Color color) {
		// Masking with 0xFFFFFF drops the alpha byte, and the loop pads leading zeros, e.g. pure
		// blue gives "ff", padded to "#0000FF".
		String hex = Integer.toHexString(color.getRGB() & 0xFFFFFF);
		while (hex.length() < 6) {
			hex = "0" + hex;
		}
		return "#" + hex.toUpperCase();
	}
}
