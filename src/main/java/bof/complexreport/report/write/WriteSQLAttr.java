/*
 * Holds one write-back target of a report in write mode and carries it to and from template XML:
 * readXML and writeXML use the same two children, an Attributes element for the data source and
 * table and an UpdateInsertRow element for the column mapping, and clone gives each copy its own
 * row object.
 */
package bof.complexreport.report.write;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.data.UpdateInsertRow;
import bof.complexreport.report.io.xml.ReportXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * One write-back target of a report in write mode: the data source id, the table (an id such as
 * "TAB.&lt;x&gt;.&lt;schema or null&gt;.&lt;table&gt;") and the column to value mapping.
 * <p>
 * XML (inner content): {@code <Attributes dsName=".." tableName=".."/><UpdateInsertRow>..</UpdateInsertRow>}.
 */
public class WriteSQLAttr implements XMLable, Cloneable {
	/**
	 * Data source id; stays null when the XML has no Attributes element.
	 */
	private String dsName;
	private String tableName;
	/**
	 * Starts as an empty row, so getUpdateInsertRow and writeXML work before any readXML.
	 */
	private UpdateInsertRow updateInsertRow = new UpdateInsertRow();

	public WriteSQLAttr() {
	}

	public String getDSName() {
		return dsName;
	}

	public String getTableName() {
		return tableName;
	}

	public UpdateInsertRow getUpdateInsertRow() {
		return updateInsertRow;
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		if (attrs != null) {
			dsName = BaseUtils.getAttrValue(attrs, "dsName");
			tableName = BaseUtils.getAttrValue(attrs, "tableName");
		}
		// A fresh row is always built, so reading XML with no UpdateInsertRow child leaves an
		// empty mapping rather than the previous one, while dsName and tableName keep their old
		// values when Attributes is absent.
		UpdateInsertRow row = new UpdateInsertRow();
		Element rowElement = ReportXMLUtils.getChildElement(element, "UpdateInsertRow");
		if (rowElement != null) {
			row.readXML(rowElement);
		}
		updateInsertRow = row;
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Attributes");
		if (dsName != null) {
			writer.print(" dsName=\"" + BaseXMLUtils.xmlAttrEncode(dsName) + "\"");
		}
		if (tableName != null) {
			writer.print(" tableName=\"" + BaseXMLUtils.xmlAttrEncode(tableName) + "\"");
		}
		writer.println("/>");
		writer.println("<UpdateInsertRow>");
		updateInsertRow.writeXML(writer);
		writer.println("</UpdateInsertRow>");
	}

	public Object clone() throws CloneNotSupportedException {
		// The shallow copy would share the row with this object, so the row is cloned and a change
		// to one copy's mapping does not reach the other.
		WriteSQLAttr copy = (WriteSQLAttr) super.clone();
		copy.updateInsertRow = (UpdateInsertRow) updateInsertRow.clone();
		return copy;
	}
}
