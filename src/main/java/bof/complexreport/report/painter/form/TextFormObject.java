/*
 * Text input holding an initial text that FormObject's readXML and writeXML pass through the
 * readAttributes and writeAttributes hooks. A null text is left out of the XML, and toString masks
 * the text for the password type.
 */
package bof.complexreport.report.painter.form;


import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Text input: type 1 = password, other = plain text; the text is the initial value.
 */
public class TextFormObject extends FormObject {
	public static final int TYPE_PASSWORD = 1;

	private String text;

	public TextFormObject() {
	}

	public String getText() {
		return text;
	}

	protected void readAttributes(Element attributes) {
		text = BaseUtils.getAttrValue(attributes, "text");
	}

	protected void writeAttributes(PrintWriter writer) {
		if (text != null) {
			writer.print(" text=\"" + BaseXMLUtils.xmlAttrEncode(text) + "\"");
		}
	}

	public String toString() {
		if (text == null) {
			return "";
		}
		if (getType() == TYPE_PASSWORD) {
			// The regex "." matches every character except line terminators, so "abc" shows as
			// "***" while line breaks stay as they are.
			return text.replaceAll(".", "*");
		}
		return text;
	}
}
