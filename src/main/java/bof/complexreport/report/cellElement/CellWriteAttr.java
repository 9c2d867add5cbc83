package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;

/**
 * Write (fill-in) attribute of a cell: whether rows/columns may be appended from this cell.
 * XML: {@code <CellWriteAttr appendable="true"/>}.
 */
public class CellWriteAttr implements Cloneable, Serializable {

	private boolean appendable = false;

	public CellWriteAttr() {
	}

	public boolean isAppendable() {
		return appendable;
	}

	public void readXML(Element element) {
		// A missing or unreadable attribute means not appendable, the same as the default.
		appendable = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "appendable"), false);
	}

	public void writeXML(PrintWriter w) {
		// Always written, also when false.
		w.println("<CellWriteAttr appendable=\"" + appendable + "\"/>");
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
