package bof.complexreport.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small DOM and text helpers shared by the report model's readXML/writeXML methods (attribute
 * access with defaults, direct child lookup, attribute and CDATA encoding).
 */
public final class ModelXML {

	private ModelXML() {
	}

	/** Attribute value, or null when the attribute is absent. */
	public static String attr(Element e, String name) {
		if (e == null || !e.hasAttribute(name)) {
			return null;
		}
		return e.getAttribute(name);
	}

	public static String attr(Element e, String name, String def) {
		String v = attr(e, name);
		return v == null ? def : v;
	}

	public static int intAttr(Element e, String name, int def) {
		String v = attr(e, name);
		if (v == null || v.trim().length() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException exp) {
			try {
				return (int) Double.parseDouble(v.trim());
			} catch (NumberFormatException exp2) {
				return def;
			}
		}
	}

	public static double doubleAttr(Element e, String name, double def) {
		String v = attr(e, name);
		if (v == null || v.trim().length() == 0) {
			return def;
		}
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	public static boolean boolAttr(Element e, String name, boolean def) {
		String v = attr(e, name);
		if (v == null || v.trim().length() == 0) {
			return def;
		}
		return "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
	}

	/** Direct child elements with the given tag (all direct child elements when tag is null). */
	public static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		if (e == null) {
			return list;
		}
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/** First direct child element with the given tag, or null. */
	public static Element child(Element e, String tag) {
		List<Element> list = children(e, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Text content of an element (text and CDATA), or null for a null element. */
	public static String text(Element e) {
		return e == null ? null : e.getTextContent();
	}

	/** Encodes a value for use inside a double-quoted attribute. */
	public static String enc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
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
			case '\'':
				sb.append("&apos;");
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
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Wraps text in a CDATA section (a "]]>" inside the text is split across two sections). */
	public static String cdata(String s) {
		if (s == null) {
			s = "";
		}
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	/** Prints {@code name="value"} (with a leading blank) when value is not null. */
	public static void printAttr(PrintWriter w, String name, Object value) {
		if (value != null) {
			w.print(" " + name + "=\"" + enc(value.toString()) + "\"");
		}
	}
}
