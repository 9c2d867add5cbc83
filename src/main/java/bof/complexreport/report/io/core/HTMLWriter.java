package bof.complexreport.report.io.core;

import bof.complexreport.report.ReportPage;

/**
 * Writer of one report page as HTML: holds the page and its index (the total page count of the
 * constructor is not kept); the subclass writes it in {@link #writePage()}.
 */
public abstract class HTMLWriter {
	private final ReportPage reportPage;
	private final int pageIndex;

	/**
	 * Nothing is checked here; the page and index are stored as given, and the page may be null.
	 */
	public HTMLWriter(ReportPage reportPage, int pageIndex, int totalPage) {
		this.reportPage = reportPage;
		this.pageIndex = pageIndex;
	}

	public ReportPage getReportPage() {
		return reportPage;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/** Writes the page. */
	public abstract void writePage();
}
