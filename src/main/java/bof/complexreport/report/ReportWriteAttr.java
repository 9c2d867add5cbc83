package bof.complexreport.report;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.write.ValueVerifier;
import bof.complexreport.report.write.WriteSQLAttr;

/**
 * Write-back (fill-in) configuration of a report: the WriteSQLAttr targets (table + column
 * mapping) and the ValueVerifier checks. XML: a complete {@code <ReportWriteAttr>} element whose
 * children are {@code <WriteSQLAttr>inner</WriteSQLAttr>} and
 * {@code <ValueVerifier>inner</ValueVerifier>} (the wrapped objects read/write the inner content).
 */
public class ReportWriteAttr implements Cloneable, Serializable {

	private List<WriteSQLAttr> writeSQLAttrList = new ArrayList<WriteSQLAttr>();
	private List<ValueVerifier> valueVerifierList = new ArrayList<ValueVerifier>();

	public ReportWriteAttr() {
	}

	public int getWriteSQLAttrCount() {
		return writeSQLAttrList.size();
	}

	public WriteSQLAttr getWriteSQLAttr(int index) {
		return writeSQLAttrList.get(index);
	}

	public int getValueVerifierCount() {
		return valueVerifierList.size();
	}

	public ValueVerifier getValueVerifier(int index) {
		return valueVerifierList.get(index);
	}

	/**
	 * null is ignored, so this method never adds a null verifier.
	 */
	public void addValueVerifier(ValueVerifier valueVerifier) {
		if (valueVerifier != null) {
			valueVerifierList.add(valueVerifier);
		}
	}

	/** True when there is nothing to write back and nothing to verify. */
	public boolean isEmpty() {
		return writeSQLAttrList.isEmpty() && valueVerifierList.isEmpty();
	}

	/** Reads a {@code <ReportWriteAttr>} element. */
	public void readXML(Element element) {
		// Reading replaces the content instead of appending to it.
		writeSQLAttrList.clear();
		valueVerifierList.clear();
		// Only WriteSQLAttr and ValueVerifier children are used, each list in document order;
		// other tags are ignored.
		for (Element child : ReportXMLUtils.getChildElements(element, null)) {
			String tag = child.getTagName();
			if ("WriteSQLAttr".equals(tag)) {
				WriteSQLAttr attr = new WriteSQLAttr();
				attr.readXML(child);
				writeSQLAttrList.add(attr);
			} else if ("ValueVerifier".equals(tag)) {
				ValueVerifier verifier = new ValueVerifier();
				verifier.readXML(child);
				valueVerifierList.add(verifier);
			}
		}
	}

	/** Writes the complete {@code <ReportWriteAttr>} element. */
	public void writeXML(PrintWriter writer) {
		// All WriteSQLAttr elements are written before all ValueVerifier ones. Interleaved input
		// comes back grouped, but each list keeps its order.
		writer.println("<ReportWriteAttr>");
		for (int i = 0; i < writeSQLAttrList.size(); i++) {
			writer.println("<WriteSQLAttr>");
			writeSQLAttrList.get(i).writeXML(writer);
			writer.println("</WriteSQLAttr>");
		}
		for (int i = 0; i < valueVerifierList.size(); i++) {
			writer.println("<ValueVerifier>");
			valueVerifierList.get(i).writeXML(writer);
			writer.println("</ValueVerifier>");
		}
		writer.println("</ReportWriteAttr>");
	}

	public Object clone() throws CloneNotSupportedException {
		ReportWriteAttr attr = (ReportWriteAttr) super.clone();
		// New lists, but the WriteSQLAttr and ValueVerifier objects are shared with the original.
		attr.writeSQLAttrList = new ArrayList<WriteSQLAttr>(writeSQLAttrList);
		attr.valueVerifierList = new ArrayList<ValueVerifier>(valueVerifierList);
		return attr;
	}
}
