/*
 * Stores the combo box choices as a key-to-display map that iterates in the order the Dict
 * children appear, and writes them back in that order.
 */
package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * Combo box editor backed by an ordered key-to-display map. XML children:
 * {@code <Dict key="k">display</Dict>}.
 */
public class ComboBoxCellEditorDef extends CellEditorDef {

	private Map map = new LinkedHashMap();

	public ComboBoxCellEditorDef() {
	}

	public Map getMap() {
		return map;
	}

	protected void readAttributes(Element editor) {
		// Each read starts a fresh map and drops earlier entries. A Dict without a key is stored
		// under "", and a repeated key keeps its first position but takes the last text.
		map = new LinkedHashMap();
		for (Element dict : ReportXMLUtils.getChildElements(editor, "Dict")) {
			String key = BaseUtils.getAttrValue(dict, "key");
			map.put(key == null ? "" : key, ReportXMLUtils.getText(dict));
		}
	}

	protected void writeContent(PrintWriter w) {
		if (map == null) {
			return;
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			w.print("<Dict");
			ReportXMLUtils.writeAttr(w, "key", entry.getKey());
			w.print(">");
			ReportXMLUtils.writeCDATA(w, entry.getValue() == null ? null : entry.getValue().toString());
			w.println("</Dict>");
		}
	}

	/**
	 * The copy gets its own map, so adding or removing choices on one does not affect the other;
	 * the keys and values themselves are shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		ComboBoxCellEditorDef def = (ComboBoxCellEditorDef) super.clone();
		if (map != null) {
			def.map = new LinkedHashMap(map);
		}
		return def;
	}
}
