package com.galtanor.managereport.util;

import org.w3c.dom.Document;

/**
 * XML helpers of the metric-report module: parsing is bof.util.XmlUtility's (escaping is
 * bof.complexreport.base.core.BaseXMLUtils.xmlAttrEncode).
 */
public class XmlUtility {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private XmlUtility() {
	}

	/** Parses an XML string into a DOM document (see bof.util.XmlUtility.parse). */
	public static Document parse(String xml) {
		// Delegates unchanged, so errors and null handling are those of bof.util.XmlUtility.
		return bof.util.XmlUtility.parse(xml);
	}
}
