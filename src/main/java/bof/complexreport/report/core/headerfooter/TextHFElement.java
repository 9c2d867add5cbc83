package bof.complexreport.report.core.headerfooter;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.base.FRFont;
import bof.complexreport.report.ModelXML;

/**
 * Header/footer text with its font. The subclasses are placeholders (date, time, page number,
 * page count, line break) whose text is produced when a page is painted; for Date/Time the text
 * is the date pattern.
 */
public class TextHFElement extends HFElement {

	private String text = "";
	private FRFont frFont = FRFont.getInstance();

	public TextHFElement() {
	}

	public TextHFElement(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FRFont getFRFont() {
		return frFont;
	}

	public void setFRFont(FRFont frFont) {
		this.frFont = frFont;
	}

	public void readXML(Element element) {
		String t = ModelXML.attr(element, "text");
		if (t != null) {
			text = t;
		}
		Element font = ModelXML.child(element, "FRFont");
		if (font != null) {
			frFont = FRFont.readFRFont(font);
		}
	}

	public void writeXML(PrintWriter w) {
		w.print("<HFElement class=\"" + getClass().getName() + "\"");
		ModelXML.printAttr(w, "text", text);
		w.println(">");
		if (frFont != null) {
			frFont.writeXML(w);
		}
		w.println("</HFElement>");
	}
}
