/*
 * Holds one report parameter's name, value, type code and editor definition, and moves them to and
 * from XML. readXML fills all four fields from the element's attributes and its O and Editor
 * children, and writeXML prints them back in that same shape. An absent O or Editor child reads as
 * a null value or editor, and a null value or editor writes no child.
 */
package bof.complexreport.report.parameter;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.cellElement.CellEditorDef;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * A report parameter: name, current value, value type (see the TYPE_ constants) and the editor
 * used to enter it. writeXML writes a complete {@code <Parameter name=".." type="..">[<O ..>value</O>]
 * [<Editor ..>]</Parameter>} element, which DefaultParameter.readXML reads back.
 */
public abstract class Parameter implements XMLable, Cloneable, Serializable {

	public static final int TYPE_STRING = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_BOOLEAN = 4;

	private String name;
	private Object value;
	/**
	 * Starts as TYPE_STRING, so a parameter made by either constructor counts as text until
	 * setType or readXML changes it.
	 */
	private int type = TYPE_STRING;
	private CellEditorDef cellEditorDef;

	protected Parameter() {
	}

	protected Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public CellEditorDef getCellEditorDef() {
		return cellEditorDef;
	}

	/** Reads name, type, value and editor from a {@code <Parameter>} element. */
	public void readXML(Element element) {
		name = BaseUtils.getAttrValue(element, "name");
		// TYPE_STRING is passed to parseInt as the default for the type attribute.
		type = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "type"), TYPE_STRING);
		Element o = ReportXMLUtils.getChildElement(element, "O");
		// The field is set even when there is no O child, so reading into a reused object clears
		// any earlier value instead of keeping it.
		value = o == null ? null : ReportXMLUtils.readObject(o);
		Element editor = ReportXMLUtils.getChildElement(element, "Editor");
		cellEditorDef = editor == null ? null : CellEditorDef.readEditor(editor);
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Parameter");
		ReportXMLUtils.writeAttr(writer, "name", name);
		// The type goes out as its bare int code, the same number readXML parses back.
		writer.println(" type=\"" + type + "\">");
		if (value != null) {
			ReportXMLUtils.writeObject(writer, value);
		}
		if (cellEditorDef != null) {
			cellEditorDef.writeXML(writer);
		}
		writer.println("</Parameter>");
	}

	/**
	 * Object.clone copies fields by reference, so the copy shares its value and cellEditorDef
	 * objects with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return name + "=" + value;
	}
}
