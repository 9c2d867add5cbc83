package com.galtanor.managereport.util;

import org.w3c.dom.Document;

/**
 * XML helpers of the metric-report module: parsing is bof.util.XmlUtility's; encode escapes text
 * for an XML attribute value.
 */
public class XmlUtility {

	private XmlUtility() {
	}

	/** Parses an XML string into a DOM document (see bof.util.XmlUtility.parse). */
	public static Document parse(String xml) {
		return bof.util.XmlUtility.parse(xml);
	}

	/** Escapes &amp; &lt; &gt; &quot; and line breaks/tabs so s can be written as an attribute value; null gives "". */
	public static String encode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
