package bof.complexreport.base;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An object that can be read from and written to the template / configuration XML.
 * readXML receives the element that represents the object (or its &lt;O&gt; holder);
 * writeXML writes the object's XML (for values held in an &lt;O&gt;, its inner content).
 */
public interface XMLable {

    void readXML(Element element);

    void writeXML(PrintWriter writer);
}
