package bof.complexreport.report.io.core;

import bof.complexreport.report.ReportPage;

/**
 * Writer of one report page as HTML: holds the page, its index and the total page count; the
 * subclass writes it in {@link #writePage()}.
 */
public abstract class HTMLWriter {
	private final ReportPage reportPage;
	private final int pageIndex;
	private final int totalPage;

	public HTMLWriter(ReportPage reportPage, int pageIndex, int totalPage) {
		this.reportPage = reportPage;
		this.pageIndex = pageIndex;
		this.totalPage = totalPage;
	}

	public ReportPage getReportPage() {
		return reportPage;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/** Writes the page. */
	public abstract void writePage();
}
