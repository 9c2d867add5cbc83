package com.galtanor.managereport.frozen;

import bof.complexreport.base.XMLable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Frozen header of a sheet shown on the web: rows above row and columns left of column stay in
 * place while the rest scrolls (0 = nothing frozen). XML form:
 * {@code <FrozenTableHeadPosition row=".." column=".."/>}; readXML accepts that element or a
 * parent holding it.
 */
public class FrozenTableHeadPosition implements XMLable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String XML_TAG = "FrozenTableHeadPosition";

	private int row;
	private int column;

	public FrozenTableHeadPosition() {
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public void readXML(Element element) {
		Element el = element;
		if (!XML_TAG.equals(element.getTagName())) {
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && XML_TAG.equals(((Element) n).getTagName())) {
					el = (Element) n;
					break;
				}
			}
		}
		// getAttribute returns an empty string for an absent attribute, which parseInt turns into
		// 0, meaning nothing is frozen.
		row = parseInt(el.getAttribute("row"));
		column = parseInt(el.getAttribute("column"));
	}

	private static int parseInt(String s) {
		try {
			// Surrounding spaces are ignored. Blank, non-numeric or out-of-range text gives 0: " 2
			// " gives 2, "2.5" gives 0, and "-1" passes through as -1.
			return s == null || s.length() == 0 ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<" + XML_TAG + " row=\"" + row + "\" column=\"" + column + "\"/>");
	}
}
