package com.galtanor.managereport.freereport.tabitem;

import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tab-item marker of a free-report cell: the cell shows (and lets the user edit) the text stored
 * for itemKey in the report's tab items; itemName is its caption. XML form:
 * {@code <CellTabItem itemKey=".." itemName=".."/>}; readXML accepts that element or a parent
 * holding it.
 */
public class CellTabItem implements XMLable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String XML_TAG = "CellTabItem";

	private String itemKey;
	private String itemName;

	public CellTabItem() {
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getItemName() {
		return itemName;
	}

	public void readXML(Element element) {
		Element el = element;
		if (!XML_TAG.equals(element.getTagName())) {
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Only a child tagged CellTabItem is accepted; if there is none, the given
				// element's own attributes are read.
				if (n.getNodeType() == Node.ELEMENT_NODE && XML_TAG.equals(((Element) n).getTagName())) {
					el = (Element) n;
					break;
				}
			}
		}
		// An absent attribute gives null here, not the empty string.
		itemKey = el.hasAttribute("itemKey") ? el.getAttribute("itemKey") : null;
		itemName = el.hasAttribute("itemName") ? el.getAttribute("itemName") : null;
	}

	public void writeXML(PrintWriter writer) {
		// Both attributes are always written, whatever their values.
		writer.print("<" + XML_TAG + " itemKey=\"" + BaseXMLUtils.xmlAttrEncode(itemKey) + "\" itemName=\""
				+ BaseXMLUtils.xmlAttrEncode(itemName) + "\"/>");
	}
}
