package bof.complexreport.report.painter.core;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Cell value binding the cell to one column of a named TableData of the report; the executor
 * expands the cell into one copy per record. A data-set name "FreeReport:&lt;reportId&gt;" marks
 * free-report data that the web layer creates on demand.
 * <p>
 * XML (inner content): {@code <Attributes dsName=".." columnName=".."/>}.
 */
public class DSColumn implements XMLable, Cloneable {
	private String dsName;
	private String columnName;

	public DSColumn() {
	}

	public String getDSName() {
		return dsName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		// Without <Attributes>, both fields keep their previous values.
		if (attrs != null) {
			dsName = BaseUtils.getAttrValue(attrs, "dsName");
			columnName = BaseUtils.getAttrValue(attrs, "columnName");
		}
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Attributes");
		// Null fields are left out of the element.
		if (dsName != null) {
			writer.print(" dsName=\"" + BaseXMLUtils.xmlAttrEncode(dsName) + "\"");
		}
		if (columnName != null) {
			writer.print(" columnName=\"" + BaseXMLUtils.xmlAttrEncode(columnName) + "\"");
		}
		writer.println("/>");
	}

	/**
	 * A shallow copy is enough, since both fields are immutable Strings.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object o) {
		if (!(o instanceof DSColumn)) {
			return false;
		}
		DSColumn d = (DSColumn) o;
		// equals and hashCode use the same two fields, null-safe, so equal bindings hash alike.
		return eq(dsName, d.dsName) && eq(columnName, d.columnName);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (dsName == null ? 0 : dsName.hashCode()) * 31 + (columnName == null ? 0 : columnName.hashCode());
	}

	/** "${dsName.columnName}", as the designer shows the binding. */
	public String toString() {
		// Null parts print as "null", for example "${null.col}".
		return "${" + dsName + "." + columnName + "}";
	}
}
