package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;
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

	public ParamLink getParamLink() {
		return paramLink;
	}

	protected void readAttributes(Element editor) {
		// A link is created even when none of the four attributes is present.
		ParamLink link = new ParamLink();
		link.setName(BaseUtils.getAttrValue(editor, "name"));
		link.setAlias(BaseUtils.getAttrValue(editor, "alias"));
		link.setRefid(BaseUtils.getAttrValue(editor, "refid"));
		link.setPath(BaseUtils.getAttrValue(editor, "path"));
		paramLink = link;
	}

	protected void writeAttributes(PrintWriter w) {
		// Without a link, the Editor element has no attributes besides its class.
		if (paramLink == null) {
			return;
		}
		ReportXMLUtils.writeAttr(w, "name", paramLink.getName());
		ReportXMLUtils.writeAttr(w, "alias", paramLink.getAlias());
		ReportXMLUtils.writeAttr(w, "refid", paramLink.getRefid());
		ReportXMLUtils.writeAttr(w, "path", paramLink.getPath());
	}
}
