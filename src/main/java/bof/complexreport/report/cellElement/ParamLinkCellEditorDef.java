package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.report.ModelXML;
import bof.managereport.repository.ParamLink;

/**
 * Combo box editor bound to a global parameter (ParamLink: name, alias, referenced parameter
 * id, catalog path); the browser fills the choices from that parameter. XML attributes:
 * {@code name alias refid path}.
 */
public class ParamLinkCellEditorDef extends CellEditorDef {

	private ParamLink paramLink;

	public ParamLinkCellEditorDef() {
	}

	public ParamLinkCellEditorDef(ParamLink paramLink) {
		this.paramLink = paramLink;
	}

	public ParamLink getParamLink() {
		return paramLink;
	}

	public void setParamLink(ParamLink paramLink) {
		this.paramLink = paramLink;
	}

	protected void readAttributes(Element editor) {
		ParamLink link = new ParamLink();
		link.setName(ModelXML.attr(editor, "name"));
		link.setAlias(ModelXML.attr(editor, "alias"));
		link.setRefid(ModelXML.attr(editor, "refid"));
		link.setPath(ModelXML.attr(editor, "path"));
		paramLink = link;
	}

	protected void writeAttributes(PrintWriter w) {
		if (paramLink == null) {
			return;
		}
		ModelXML.printAttr(w, "name", paramLink.getName());
		ModelXML.printAttr(w, "alias", paramLink.getAlias());
		ModelXML.printAttr(w, "refid", paramLink.getRefid());
		ModelXML.printAttr(w, "path", paramLink.getPath());
	}
}
