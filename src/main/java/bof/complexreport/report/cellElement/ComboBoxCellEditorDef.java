package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import bof.complexreport.report.ModelXML;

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

	public void setMap(Map map) {
		this.map = map;
	}

	protected void readAttributes(Element editor) {
		map = new LinkedHashMap();
		for (Element dict : ModelXML.children(editor, "Dict")) {
			map.put(ModelXML.attr(dict, "key", ""), ModelXML.text(dict));
		}
	}

	protected void writeContent(PrintWriter w) {
		if (map == null) {
			return;
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			w.print("<Dict");
			ModelXML.printAttr(w, "key", entry.getKey());
			w.println(">" + ModelXML.cdata(entry.getValue() == null ? "" : entry.getValue().toString()) + "</Dict>");
		}
	}

	public Object clone() throws CloneNotSupportedException {
		ComboBoxCellEditorDef def = (ComboBoxCellEditorDef) super.clone();
		if (map != null) {
			def.map = new LinkedHashMap(map);
		}
		return def;
	}
}
