package bof.complexreport.data;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import com.galtanor.managereport.metric.Attribute;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Column to value mapping of one update-or-insert write-back: each column has a value (a
 * DefaultParameter such as "METRIC" or a fixed parameter name, a metric Attribute, a cell ColumnRow, a
 * Formula, a Primitive, a Number or a text) and may be a key column (key columns go in the WHERE clause of the update).
 * <p>
 * XML (inner content): {@code <ColumnNameValue name=".." key="true|false">value</ColumnNameValue>}
 * per column, where the value is a {@code <Parameter>} element, an {@code <Attribute id name/>}
 * element, a {@code <ColumnRow c=".." r=".."/>} element or an {@code <O>} value element.
 */
public class UpdateInsertRow implements XMLable, Cloneable {
	/**
	 * Names and values are parallel by index; key names are a subset of the names, in the order
	 * they were marked.
	 */
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Object> columnValues = new ArrayList<Object>();
	private final List<String> keyColumnNames = new ArrayList<String>();

	public UpdateInsertRow() {
	}

	/** Adds (or replaces) a column with its value; key columns identify the row to update. */
	public void addColumnNameValue(String columnName, Object value, boolean key) {
		// Replacing a value keeps the column's position.
		int i = columnNames.indexOf(columnName);
		if (i >= 0) {
			columnValues.set(i, value);
		} else {
			columnNames.add(columnName);
			columnValues.add(value);
		}
		// Removing and then re-adding makes the key flag follow the last call; a column marked
		// again moves to the end of the key order.
		keyColumnNames.remove(columnName);
		if (key) {
			keyColumnNames.add(columnName);
		}
	}

	public void clear() {
		columnNames.clear();
		columnValues.clear();
		keyColumnNames.clear();
	}

	/** All column names, in order (a copy). */
	public List<String> getColumnNameList() {
		// Copied, so callers cannot change the internal list.
		return new ArrayList<String>(columnNames);
	}

	/** The key column names, in order (a copy). */
	public List<String> getKeyColumnNameList() {
		return new ArrayList<String>(keyColumnNames);
	}

	public int getColumnNameValueCount() {
		return columnNames.size();
	}

	public String getColumnName(int index) {
		return columnNames.get(index);
	}

	public Object getColumnValue(int index) {
		return columnValues.get(index);
	}

	public void readXML(Element element) {
		clear();
		List<Element> list = ReportXMLUtils.getChildElements(element, "ColumnNameValue");
		for (int i = 0; i < list.size(); i++) {
			Element cv = list.get(i);
			String name = BaseUtils.getAttrValue(cv, "name");
			// Columns without a name are dropped.
			if (name == null) {
				continue;
			}
			Object value = null;
			Element p = ReportXMLUtils.getChildElement(cv, "Parameter");
			Element a = ReportXMLUtils.getChildElement(cv, "Attribute");
			Element o = ReportXMLUtils.getChildElement(cv, "O");
			Element cr = ReportXMLUtils.getChildElement(cv, "ColumnRow");
			// The first of Parameter, Attribute, ColumnRow and O wins; with none the value is
			// null.
			if (p != null) {
				DefaultParameter dp = new DefaultParameter();
				dp.readXML(p);
				value = dp;
			} else if (a != null) {
				Attribute attr = new Attribute();
				attr.setId(BaseUtils.getAttrValue(a, "id"));
				attr.setName(BaseUtils.getAttrValue(a, "name"));
				value = attr;
			} else if (cr != null) {
				try {
					// A missing or non-numeric c or r gives a null value, but the column is still
					// added.
					value = new ColumnRow(Integer.parseInt(cr.getAttribute("c").trim()),
							Integer.parseInt(cr.getAttribute("r").trim()));
				} catch (NumberFormatException e) {
					value = null;
				}
			} else if (o != null) {
				value = ReportXMLUtils.readObject(o);
			}
			// Key only when the attribute is "true" in any case.
			addColumnNameValue(name, value, "true".equalsIgnoreCase(BaseUtils.getAttrValue(cv, "key")));
		}
	}

	public void writeXML(PrintWriter writer) {
		for (int i = 0; i < columnNames.size(); i++) {
			String name = columnNames.get(i);
			Object value = columnValues.get(i);
			writer.println("<ColumnNameValue name=\"" + BaseXMLUtils.xmlAttrEncode(name) + "\" key=\""
					+ keyColumnNames.contains(name) + "\">");
			// Any Parameter writes its own XML, but readXML reads it back as a DefaultParameter.
			if (value instanceof Parameter) {
				((Parameter) value).writeXML(writer);
			} else if (value instanceof Attribute) {
				Attribute attr = (Attribute) value;
				writer.println("<Attribute id=\"" + BaseXMLUtils.xmlAttrEncode(attr.getId()) + "\" name=\""
						+ BaseXMLUtils.xmlAttrEncode(attr.getName()) + "\"/>");
			} else if (value instanceof ColumnRow) {
				ColumnRow cr = (ColumnRow) value;
				writer.println("<ColumnRow c=\"" + cr.getColumn() + "\" r=\"" + cr.getRow() + "\"/>");
			} else {
				// Everything else, including null, Numbers and text, goes out as an O element.
				ReportXMLUtils.writeObject(writer, value);
			}
			writer.println("</ColumnNameValue>");
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// Rebuilt through addColumnNameValue, which keeps the column order and key flags. The
		// value objects are shared with the original.
		UpdateInsertRow copy = new UpdateInsertRow();
		for (int i = 0; i < columnNames.size(); i++) {
			String name = columnNames.get(i);
			copy.addColumnNameValue(name, columnValues.get(i), keyColumnNames.contains(name));
		}
		return copy;
	}
}
