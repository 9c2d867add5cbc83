package bof.complexreport.base;

import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Registration record kept in the server configuration (&lt;Registration .../&gt; inside
 * &lt;SessionManager&gt;). It only keeps the attributes it was read with and writes them back;
 * nothing is gated on it.
 */
public class Registration {

    /**
     * LinkedHashMap keeps the attributes in read order, so they are written back in the same
     * order.
     */
    private final Map attributes = new LinkedHashMap();

    public Registration() {
    }

    public void readXML(Element element) {
        // Cleared first, so reading again replaces the previous attributes instead of merging.
        attributes.clear();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            attributes.put(attr.getName(), attr.getValue());
        }
    }

    public void writeXML(PrintWriter writer) {
        writer.print("<Registration");
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Attribute names are written as read; only the values are encoded.
            writer.print(" " + entry.getKey() + "=\""
                    + BaseXMLUtils.xmlAttrEncode((String) entry.getValue()) + "\"");
        }
        writer.println("/>");
    }
}
