package com.galtanor.managereport.paramlayout;

import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One cell of the parameter-pane layout grid of a report: it spans rowSpan x columnSpan grid
 * cells and shows the parameter id (name is its caption); an empty cell has no id (the designer
 * also writes the id "EMPTY"). XML form: {@code <ParamLayoutCell rs="1" cs="1" id=".." name=".."/>}.
 */
public class ParamLayoutCell implements XMLable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String XML_TAG = "ParamLayoutCell";

	/**
	 * Spans default to 1, and readXML never yields a span below 1.
	 */
	private int rowSpan = 1;
	private int columnSpan = 1;
	private String id;
	private String name;

	public ParamLayoutCell() {
	}

	public ParamLayoutCell(int rowSpan, int columnSpan, String id, String name) {
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
		this.id = id;
		this.name = name;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/** Empties the cell (no parameter), keeping its span. */
	public void clearContent() {
		// The spans stay as they are, so the grid layout keeps its shape.
		this.id = null;
		this.name = null;
	}

	public void readXML(Element el) {
		// Missing, blank, non-numeric or below-one spans all read as 1, e.g. "0" or "x" gives 1.
		rowSpan = parseSpan(el.getAttribute("rs"));
		columnSpan = parseSpan(el.getAttribute("cs"));
		// hasAttribute keeps absent apart from empty, since DOM getAttribute returns "" for a
		// missing attribute.
		id = el.hasAttribute("id") ? el.getAttribute("id") : null;
		name = el.hasAttribute("name") ? el.getAttribute("name") : null;
	}

	private static int parseSpan(String s) {
		try {
			return s == null || s.length() == 0 ? 1 : Math.max(1, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<" + XML_TAG + " rs=\"" + rowSpan + "\" cs=\"" + columnSpan + "\"");
		// A null id or name is left out, so an empty cell reads back as null instead of an empty
		// string.
		if (id != null)
			writer.print(" id=\"" + BaseXMLUtils.xmlAttrEncode(id) + "\"");
		if (name != null)
			writer.print(" name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\"");
		writer.print("/>");
	}
}
