package bof.complexreport.report;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import bof.complexreport.report.core.headerfooter.HFElement;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * One page header or footer: three lists of HFElement (left, center, right). The type constants
 * say which pages it applies to (see Report.getHeader/getFooter).
 * XML (written inside {@code <Header type="..">}/{@code <Footer type="..">}):
 * {@code <Left>..</Left><Center>..</Center><Right>..</Right>} with HFElement children.
 */
public class ReportHF implements Cloneable, Serializable {

	/**
	 * Type values run 0 to 4 without gaps; keep HF_TYPE_COUNT equal to their number when adding
	 * one.
	 */
	public static final int HF_DEFAULT = 0;
	public static final int HF_FIRST = 1;
	public static final int HF_LAST = 2;
	public static final int HF_ODD = 3;
	public static final int HF_EVEN = 4;
	/** Number of header/footer types. */
	public static final int HF_TYPE_COUNT = 5;

	private List leftList = new ArrayList();
	private List centerList = new ArrayList();
	private List rightList = new ArrayList();

	public ReportHF() {
	}

	public List getLeftList() {
		return leftList;
	}

	public List getCenterList() {
		return centerList;
	}

	public List getRightList() {
		return rightList;
	}

	/** Reads the Left/Center/Right lists from the children of a Header/Footer element. */
	public void readXML(Element element) {
		// Each list is replaced, not filled in place, so lists taken earlier from the getters stop
		// reflecting this object.
		leftList = readList(ReportXMLUtils.getChildElement(element, "Left"));
		centerList = readList(ReportXMLUtils.getChildElement(element, "Center"));
		rightList = readList(ReportXMLUtils.getChildElement(element, "Right"));
	}

	private static List readList(Element listElement) {
		List list = new ArrayList();
		for (Element e : ReportXMLUtils.getChildElements(listElement, "HFElement")) {
			HFElement hfElement = HFElement.readHFElement(e);
			// Entries for which readHFElement returns null are dropped.
			if (hfElement != null) {
				list.add(hfElement);
			}
		}
		return list;
	}

	/** Writes the inner content (the three lists). */
	public void writeXML(PrintWriter w) {
		writeList(w, "Left", leftList);
		writeList(w, "Center", centerList);
		writeList(w, "Right", rightList);
	}

	private static void writeList(PrintWriter w, String tag, List list) {
		w.println("<" + tag + ">");
		// A null list still writes an empty tag pair, so all three tags are always present.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Object obj = list.get(i);
				if (obj instanceof HFElement) {
					((HFElement) obj).writeXML(w);
				}
			}
		}
		w.println("</" + tag + ">");
	}

	public Object clone() throws CloneNotSupportedException {
		ReportHF hf = (ReportHF) super.clone();
		// The lists are copied, but the HFElement objects inside are shared with the original.
		hf.leftList = new ArrayList(leftList);
		hf.centerList = new ArrayList(centerList);
		hf.rightList = new ArrayList(rightList);
		return hf;
	}
}
