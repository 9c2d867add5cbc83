package bof.complexreport.report;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

import bof.complexreport.base.background.Background;
import bof.complexreport.base.core.BaseXMLUtils;

/**
 * Print/page setup of a report: paper size and margins (inches), orientation (0 portrait,
 * 1 landscape), page order (0 down then across, 1 across then down), header/footer heights
 * (inches), resolution (px per inch, default 96), first page number, centering, background and
 * whether it is printed, and paged preview (showPage). readXML/writeXML use one complete
 * {@code <ReportSettings ...><PaperSize/><Margin/>[<Background/>]</ReportSettings>} element.
 */
public class ReportSettings implements Cloneable, Serializable {

	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;

	private PaperSize paperSize = PaperSize.PAPERSIZE_A4;
	private Margin margin = new Margin();
	private int orientation = PORTRAIT;
	private int pageOrder = 0;
	private double headerHeight = 0;
	private double footerHeight = 0;
	private int resolution = 96;
	private int firstPageNumber = 1;
	private boolean horizontalCenterOnPage = false;
	private boolean verticalCenterOnPage = false;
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

	public void setHeaderHeight(double headerHeight) {
		this.headerHeight = headerHeight;
	}

	public double getFooterHeight() {
		return footerHeight;
	}

	public void setFooterHeight(double footerHeight) {
		this.footerHeight = footerHeight;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution <= 0 ? 96 : resolution;
	}

	public int getFirstPageNumber() {
		return firstPageNumber;
	}

	public void setFirstPageNumber(int firstPageNumber) {
		this.firstPageNumber = firstPageNumber;
	}

	public boolean isHorizontalCenterOnPage() {
		return horizontalCenterOnPage;
	}

	public void setHorizontalCenterOnPage(boolean horizontalCenterOnPage) {
		this.horizontalCenterOnPage = horizontalCenterOnPage;
	}

	public boolean isVerticalCenterOnPage() {
		return verticalCenterOnPage;
	}

	public void setVerticalCenterOnPage(boolean verticalCenterOnPage) {
		this.verticalCenterOnPage = verticalCenterOnPage;
	}

	public Background getBackground() {
		return background;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public boolean isPrintBackground() {
		return printBackground;
	}

	public void setPrintBackground(boolean printBackground) {
		this.printBackground = printBackground;
	}

	public boolean isShowPage() {
		return showPage;
	}

	public void setShowPage(boolean showPage) {
		this.showPage = showPage;
	}

	/** Reads a {@code <ReportSettings>} element (missing parts keep their defaults). */
	public void readXML(Element element) {
		orientation = ModelXML.intAttr(element, "orientation", orientation);
		pageOrder = ModelXML.intAttr(element, "pageOrder", pageOrder);
		headerHeight = ModelXML.doubleAttr(element, "headerHeight", headerHeight);
		footerHeight = ModelXML.doubleAttr(element, "footerHeight", footerHeight);
		setResolution(ModelXML.intAttr(element, "resolution", resolution));
		firstPageNumber = ModelXML.intAttr(element, "firstPageNumber", firstPageNumber);
		horizontalCenterOnPage = ModelXML.boolAttr(element, "horizontalCenterOnPage", horizontalCenterOnPage);
		verticalCenterOnPage = ModelXML.boolAttr(element, "verticalCenterOnPage", verticalCenterOnPage);
		printBackground = ModelXML.boolAttr(element, "printBackground", printBackground);
		showPage = ModelXML.boolAttr(element, "showPage", showPage);

		Element paper = ModelXML.child(element, "PaperSize");
		if (paper != null) {
			paperSize = new PaperSize(ModelXML.doubleAttr(paper, "width", paperSize.getWidth()),
					ModelXML.doubleAttr(paper, "height", paperSize.getHeight()));
		}
		Element marginElement = ModelXML.child(element, "Margin");
		if (marginElement != null) {
			margin = new Margin(ModelXML.doubleAttr(marginElement, "top", margin.getTop()),
					ModelXML.doubleAttr(marginElement, "left", margin.getLeft()),
					ModelXML.doubleAttr(marginElement, "bottom", margin.getBottom()),
					ModelXML.doubleAttr(marginElement, "right", margin.getRight()));
		}
		Element bg = ModelXML.child(element, "Background");
		if (bg != null) {
			background = BaseXMLUtils.readBackground(bg);
		}
	}

	/** Writes the complete {@code <ReportSettings>} element. */
	public void writeXML(PrintWriter writer) {
		writer.println("<ReportSettings orientation=\"" + orientation + "\" pageOrder=\"" + pageOrder
				+ "\" headerHeight=\"" + headerHeight + "\" footerHeight=\"" + footerHeight + "\" resolution=\""
				+ resolution + "\" firstPageNumber=\"" + firstPageNumber + "\" horizontalCenterOnPage=\""
				+ horizontalCenterOnPage + "\" verticalCenterOnPage=\"" + verticalCenterOnPage
				+ "\" printBackground=\"" + printBackground + "\" showPage=\"" + showPage + "\">");
		writer.println("<PaperSize width=\"" + paperSize.getWidth() + "\" height=\"" + paperSize.getHeight() + "\"/>");
		writer.println("<Margin top=\"" + margin.getTop() + "\" left=\"" + margin.getLeft() + "\" bottom=\""
				+ margin.getBottom() + "\" right=\"" + margin.getRight() + "\"/>");
		if (background != null) {
			BaseXMLUtils.writeBackground(writer, background);
		}
		writer.println("</ReportSettings>");
	}

	public Object clone() throws CloneNotSupportedException {
		ReportSettings rs = (ReportSettings) super.clone();
		rs.margin = (Margin) margin.clone();
		return rs;
	}
}
