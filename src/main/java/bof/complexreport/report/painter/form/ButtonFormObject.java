/*
 * Button input whose only own attribute is its label. FormObject's readXML and writeXML pass it
 * through the readAttributes and writeAttributes hooks. A null label is left out of the XML and
 * shows as empty text.
 */
package bof.complexreport.report.painter.form;


import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Button input: type 0 = button, 1 = submit, other = reset; the label is the button text.
 */
public class ButtonFormObject extends FormObject {
	private String label;

	public ButtonFormObject() {
	}

	public String getLabel() {
		return label;
	}

	protected void readAttributes(Element attributes) {
		label = BaseUtils.getAttrValue(attributes, "label");
	}

	protected void writeAttributes(PrintWriter writer) {
		if (label != null) {
			writer.print(" label=\"" + BaseXMLUtils.xmlAttrEncode(label) + "\"");
		}
	}

	public String toString() {
		return label == null ? "" : label;
	}
}
