package bof.complexreport.web.core;

import bof.complexreport.report.ReportPage;

import java.io.Serializable;

/**
 * 对应于页面索引index的ReportPage
 * 
 */
public class IndexAndReportPage implements Serializable, Cloneable {
	/**
	 * Position of the page in the session's cached page list, starting at 0.
	 */
	private int index;
	private ReportPage reportPage;

	/**
	 * 构造函数。
	 * <p>
	 * 参数index是页面的索引，使用CacheObjectList就可以按这个索引找到ReportPage。
	 * 
	 * @param index
	 *            页面序号
	 * @param reportPage
	 *            报表页面
	 */
	public IndexAndReportPage(int index, ReportPage reportPage) {
		// The index may be lower than the one requested when the report has fewer pages; see
		// SessionIDInfor.getIndexAndReportPage.
		this.index = index;
		this.reportPage = reportPage;
	}

	/**
	 * 得到页面的索引
	 * 
	 * @return 页面的索引
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 设置索引
	 * 
	 * @param index
	 *            页面的索引
	 * @return void
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 返回ReportPage
	 * 
	 * @return ReportPage
	 */
	public ReportPage getReportPage() {
		return reportPage;
	}

	/**
	 * 设置ReportPage
	 * 
	 * @param reportPage
	 *            报表页面
	 * @return void
	 */
	public void setReportPage(ReportPage reportPage) {
		this.reportPage = reportPage;
	}
}
