/* Stand-in for the platform's DOM helpers (bof.util.XmlUtility, not part of this product). */
package bof.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * DOM helpers: parse a string, serialize a document, find direct child elements, read text
 * (CDATA included) and add SAX attributes. Failures are thrown as unchecked exceptions.
 */
public final class XmlUtility {

	private XmlUtility() {
	}

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	public static Document parse(String xml) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
		}
	}

	/** Serializes a document (UTF-8 declaration, no indentation). */
	public static String save(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot serialize XML: " + e.getMessage(), e);
		}
	}

	/** The first direct child element with the tag, or null. */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The text of the element including CDATA sections; null for a null element. */
	public static String getTextContent(Element e) {
		return e == null ? null : e.getTextContent();
	}

	/** Adds a CDATA attribute; a null value is skipped, other values are written with toString. */
	public static void addAttribute(AttributesImpl atts, String name, Object value) {
		if (value == null) {
			return;
		}
		atts.addAttribute("", "", name, "CDATA", value.toString());
	}
}
