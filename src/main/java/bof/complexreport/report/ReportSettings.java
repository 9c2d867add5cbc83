/*
 * Keeps a report's page setup and copies it to and from XML. Setters and readXML keep paperSize
 * and margin non-null, and resolution positive. readXML passes each current field value as the
 * fallback for its attribute, so reading only overwrites what the element supplies. writeXML emits
 * the same attribute and child names that readXML looks up. clone gives the copy its own Margin.
 */
package bof.complexreport.report;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * Print/page setup of a report: paper size and margins (inches), orientation (0 portrait,
 * 1 landscape), page order (0 down then across, 1 across then down), header/footer heights
 * (inches), resolution (px per inch, default 96), first page number, centering, background and
 * whether it is printed, and paged preview (showPage). readXML/writeXML use one complete
 * {@code <ReportSettings ...><PaperSize/><Margin/>[<Background/>]</ReportSettings>} element.
 */
public class ReportSettings implements Cloneable, Serializable {

	/**
	 * This is the only orientation constant defined here, and it serves as the default for the
	 * orientation field.
	 */
	public static final int PORTRAIT = 0;

	/**
	 * paperSize and margin start non-null, and setPaperSize, setMargin and readXML all keep them
	 * that way. writeXML calls their getters without a null check.
	 */
	private PaperSize paperSize = PaperSize.PAPERSIZE_A4;
	private Margin margin = new Margin();
	private int orientation = PORTRAIT;
	private int pageOrder = 0;
	private double headerHeight = 0;
	private double footerHeight = 0;
	/**
	 * Any value of 0 or less becomes 96 when it passes through setResolution, and readXML routes
	 * its value through that setter.
	 */
	private int resolution = 96;
	private int firstPageNumber = 1;
	private boolean horizontalCenterOnPage = false;
	private boolean verticalCenterOnPage = false;
	/**
	 * background stays null until readXML finds a Background child. writeXML omits the element
	 * while it is null.
	 */
	private Background background;
	private boolean printBackground = true;
	private boolean showPage = false;

	public ReportSettings() {
	}

	public PaperSize getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(PaperSize paperSize) {
		this.paperSize = paperSize == null ? PaperSize.PAPERSIZE_A4 : paperSize;
	}

	public Margin getMargin() {
		return margin;
	}

	public void setMargin(Margin margin) {
		this.margin = margin == null ? new Margin() : margin;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getPageOrder() {
		return pageOrder;
	}

	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}

	public double getHeaderHeight() {
		return headerHeight;
	}

	public double getFooterHeight() {
		return footerHeight;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		// For example, setResolution(0) and setResolution(-5) both store 96, while
		// setResolution(150) stores 150.
		this.resolution = resolution <= 0 ? 96 : resolution;
	}

	public int getFirstPageNumber() {
		return firstPageNumber;
	}

	public boolean isHorizontalCenterOnPage() {
		return horizontalCenterOnPage;
	}

	public boolean isVerticalCenterOnPage() {
		return verticalCenterOnPage;
	}

	public Background getBackground() {
		return background;
	}

	public boolean isPrintBackground() {
		return printBackground;
	}

	public boolean isShowPage() {
		return showPage;
	}

	/** Reads a {@code <ReportSettings>} element (missing parts keep their defaults). */
	public void readXML(Element element) {
		// The current field value is the fallback, so attributes missing from a second read leave
		// the values from the first read in place rather than resetting them.
		orientation = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "orientation"), orientation);
		pageOrder = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "pageOrder"), pageOrder);
		headerHeight = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "headerHeight"), headerHeight);
		footerHeight = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(element, "footerHeight"), footerHeight);
		// Only resolution goes through its setter and so gets the 0-or-less-to-96 rule.
		// headerHeight, footerHeight, firstPageNumber and the others are stored as parsed, with no
		// range check.
		setResolution(BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "resolution"), resolution));
		firstPageNumber = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(element, "firstPageNumber"), firstPageNumber);
		horizontalCenterOnPage = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "horizontalCenterOnPage"),
				horizontalCenterOnPage);
		verticalCenterOnPage = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "verticalCenterOnPage"),
				verticalCenterOnPage);
		printBackground = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "printBackground"), printBackground);
		showPage = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(element, "showPage"), showPage);

		Element paper = ReportXMLUtils.getChildElement(element, "PaperSize");
		if (paper != null) {
			// A new PaperSize replaces the old one, and each missing attribute takes the old size.
			// For example, width="8.5" with no height keeps the previous height.
			paperSize = new PaperSize(
					BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(paper, "width"), paperSize.getWidth()),
					BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(paper, "height"), paperSize.getHeight()));
		}
		Element marginElement = ReportXMLUtils.getChildElement(element, "Margin");
		if (marginElement != null) {
			// The constructor order is top, left, bottom, right, the same order writeXML writes
			// the attributes in. Missing sides keep the current margin's values.
			margin = new Margin(BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(marginElement, "top"), margin.getTop()),
					BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(marginElement, "left"), margin.getLeft()),
					BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(marginElement, "bottom"), margin.getBottom()),
					BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(marginElement, "right"), margin.getRight()));
		}
		Element bg = ReportXMLUtils.getChildElement(element, "Background");
		// Without a Background child the previous background is kept, including one loaded by an
		// earlier read.
		if (bg != null) {
			background = BaseXMLUtils.readBackground(bg);
		}
	}

	/** Writes the complete {@code <ReportSettings>} element. */
	public void writeXML(PrintWriter writer) {
		// Values are concatenated as Java prints them, with booleans as true/false and doubles in
		// Double.toString form such as 0.0. The attribute names must stay in step with readXML.
		writer.println("<ReportSettings orientation=\"" + orientation + "\" pageOrder=\"" + pageOrder
				+ "\" headerHeight=\"" + headerHeight + "\" footerHeight=\"" + footerHeight + "\" resolution=\""
				+ resolution + "\" firstPageNumber=\"" + firstPageNumber + "\" horizontalCenterOnPage=\""
				+ horizontalCenterOnPage + "\" verticalCenterOnPage=\"" + verticalCenterOnPage
				+ "\" printBackground=\"" + printBackground + "\" showPage=\"" + showPage + "\">");
		writer.println("<PaperSize width=\"" + paperSize.getWidth() + "\" height=\"" + paperSize.getHeight() + "\"/>");
		writer.println("<Margin top=\"" + margin.getTop() + "\" left=\"" + margin.getLeft() + "\" bottom=\""
				+ margin.getBottom() + "\" right=\"" + margin.getRight() + "\"/>");
		// Skipping a null background means a later readXML of this output keeps whatever
		// background the reading object already had.
		if (background != null) {
			BaseXMLUtils.writeBackground(writer, background);
		}
		writer.println("</ReportSettings>");
	}

	/**
	 * super.clone copies fields shallowly, so paperSize and background are shared with the
	 * original. Only margin is cloned, so changing the copy's margin leaves the original's
	 * untouched.
	 */
	public Object clone() throws CloneNotSupportedException {
		ReportSettings rs = (ReportSettings) super.clone();
		rs.margin = (Margin) margin.clone();
		return rs;
	}
}
