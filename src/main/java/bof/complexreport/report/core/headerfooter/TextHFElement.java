package bof.complexreport.report.core.headerfooter;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRFont;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * Header/footer text with its font. The subclasses are placeholders (date, time, page number,
 * page count, line break) whose text is produced when a page is painted; for Date/Time the text
 * is the date pattern.
 */
public class TextHFElement extends HFElement {

	private String text = "";
	/**
	 * Default font; readXML keeps it unless an FRFont child is present.
	 */
	private FRFont frFont = FRFont.getInstance();

	public TextHFElement() {
	}

	public TextHFElement(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public FRFont getFRFont() {
		return frFont;
	}

	public void readXML(Element element) {
		String t = BaseUtils.getAttrValue(element, "text");
		// A missing attribute keeps the constructor's text, so the Date/Time default patterns
		// survive reading.
		if (t != null) {
			text = t;
		}
		Element font = ReportXMLUtils.getChildElement(element, "FRFont");
		if (font != null) {
			frFont = FRFont.readFRFont(font);
		}
	}

	public void writeXML(PrintWriter w) {
		// The runtime class name goes into the class attribute, which readHFElement uses to
		// recreate the same subclass.
		w.print("<HFElement class=\"" + getClass().getName() + "\"");
		ReportXMLUtils.writeAttr(w, "text", text);
		w.println(">");
		if (frFont != null) {
			frFont.writeXML(w);
		}
		w.println("</HFElement>");
	}
}
