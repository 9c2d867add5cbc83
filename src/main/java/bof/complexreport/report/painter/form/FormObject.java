package bof.complexreport.report.painter.form;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Cell value rendered as an HTML {@code <input>}: a name and a kind-specific type.
 * <p>
 * XML (inner content): {@code <Attributes name=".." type=".." ...subclass attributes/>}.
 */
public abstract class FormObject implements XMLable, Cloneable {
	private String name;
	private int type;

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/** Reads the subclass attributes. */
	protected abstract void readAttributes(Element attributes);

	/** Writes the subclass attributes (" name=\"value\""). */
	protected abstract void writeAttributes(PrintWriter writer);

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		// Without <Attributes> nothing changes, and readAttributes is not called.
		if (attrs == null) {
			return;
		}
		name = BaseUtils.getAttrValue(attrs, "name");
		try {
			// DOM returns "" for a missing attribute, so a missing or non-numeric type ends as 0.
			type = Integer.parseInt(attrs.getAttribute("type").trim());
		} catch (NumberFormatException e) {
			type = 0;
		}
		readAttributes(attrs);
	}

	public void writeXML(PrintWriter writer) {
		// The type is always written, even 0; the name only when it is not null.
		writer.print("<Attributes type=\"" + type + "\"");
		if (name != null) {
			writer.print(" name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\"");
		}
		// Subclass attributes go into the same element, before "/>".
		writeAttributes(writer);
		writer.println("/>");
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
