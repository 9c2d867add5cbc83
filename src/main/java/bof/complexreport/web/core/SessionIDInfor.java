/*
 * Holds the state of one report session: the reportlet path, its parameters, the designed report
 * and an executed copy that is cloned lazily. Pages are pulled from a page iterator into a cache
 * only as far as a requested index needs, so navigation never generates more pages than it has to.
 * The iterator's source, designed or executed report, is fixed on first use and stays until
 * release() drops the iterator. Page images are kept in a list and addressed by index. Cell values
 * of the executed report can also be copied into ReportCellData records and read back by index.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ImageBackground;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.CacheObjectList;
import bof.complexreport.report.core.GroupIterator;

import com.galtanor.managereport.ReportCellData;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 报表数据和sessionID的结合.
 * 
 */

public class SessionIDInfor implements Serializable, Cloneable {
	private long lastTime;

	private String reportletPath = null;
	private Map parameterMap = null;

	private Report report; 		//设计报表
	private Report executedReport;

	/**
	 * This flag only matters before the page iterator is built. Changing it later has no effect
	 * until release() clears the iterator.
	 */
	private boolean generateReportPageFromExecutedReport = false; // List report
																	// page
																	// from
																	// executedReport.
	private Iterator reportPageIterator = null;
	/**
	 * Entry i is page i, and pages are appended in iterator order as they are reached.
	 */
	private List reportPageList = new CacheObjectList();
	private List reportPageImageList = new ArrayList();
	private boolean isCheckedPDFPrint = true;
	private String parameterPanelId;

	/**
	 * 实现reportPage的迭代器
	 */
	private static class SessionInfoReportPagesIterator implements Iterator {
		private int rowIndex = 0;
		private SessionIDInfor sessionIDInfor;

		/**
		 * 判断有没有下一页
		 * 
		 * @return 有下一页返回true,否则返回false
		 */
		public boolean hasNext() {
			// Asks about rowIndex - 1, the last page returned. At start that is -1. With an empty
			// cache, -1 equals size - 1, so the answer comes from the underlying iterator. With 3
			// cached pages, -1 < 2 gives true.
			return sessionIDInfor.hasNextReportPage(rowIndex - 1);
		}

		/**
		 * 下页
		 * 
		 * @return 返回下页的reportPage
		 */
		public Object next() {
			// getIndexAndReportPage fills the cache as needed. Past the last page it clamps to the
			// final page, so calling next without checking hasNext returns that page again.
			return sessionIDInfor.getIndexAndReportPage(rowIndex++).getReportPage();
		}

		/**
		 * remove
		 * 
		 * @return void
		 */
		public void remove() {
			// do nothing
		}

		/**
		 * 构造函数
		 * 
		 * @param sessionIDInfor
		 *            sessionIDInfor信息
		 */
		public SessionInfoReportPagesIterator(SessionIDInfor sessionIDInfor) {
			this.sessionIDInfor = sessionIDInfor;
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param lastTime
	 *            连接时间
	 * @param reportletPath
	 *            报表路径
	 * @param parameterMap
	 *            参数表
	 * @param report
	 *            报表对象
	 */
	public SessionIDInfor(long lastTime, String reportletPath, Map parameterMap, Report report) {
		this.setLastTime(lastTime);
		this.reportletPath = reportletPath;
		this.parameterMap = parameterMap;
		this.report = report;
	}

	/**
	 * Built lazily and only once. Every page query calls this first, so the source report is
	 * chosen at the first query.
	 */
	private void initPageIterator() {
		if (reportPageIterator == null) {
			if (isGenerateReportPageFromExecutedReport()) {
				// getExecutedReport may clone the designed report at this point.
				reportPageIterator = getExecutedReport().generateReportPageIterator();
			} else {
				reportPageIterator = report.generateReportPageIterator();
			}
		}
	}

	/**
	 * 得到连接时间
	 * 
	 * @return 连接时间
	 */
	public long getLastTime() {
		return lastTime;
	}

	/**
	 * 设置连接时间
	 * 
	 * @param lastTime
	 *            最后一次访问的时间
	 * @return void
	 */
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * 得到报表路径
	 * 
	 * @return 报表路径
	 */
	public String getReportletPath() {
		return reportletPath;
	}

	/**
	 * 获取参数表
	 * 
	 * @return 参数表
	 */
	public Map getParameterMap() {
		// Creates an empty map when none was supplied, so callers never get null and keep
		// receiving the same map afterwards.
		if (parameterMap == null) {
			parameterMap = new HashMap();
		}
		return parameterMap;
	}

	/**
	 * 获取报表对象
	 * 
	 * @return 报表对象
	 */
	public Report getReport() {
		return report;
	}

    /**
	 * 返回已经执行的executedReport
	 * 
	 * @return 已经执行的executedReport
	 */
    public Report getExecutedReport() {
    // The clone is made on first access. If cloning fails, the designed report itself is shared,
    // so changes made to the executed report then also change report.
    if (executedReport == null) {
      try {
        executedReport = (Report) report.clone();
      } catch (CloneNotSupportedException e) {
        FRCoreContext.log(e);

        executedReport = report;
      }
    }
    return executedReport;
    }

    /**
     * 清楚已经执行的报表
     */
    public void clearExecutedReport() {
        // The next getExecutedReport call makes a fresh clone.
        executedReport = null;
    }
    /**
	 * 设置已经执行过的executeReport
	 * 
	 * @param execute
	 *            已经执行过的executeReport
	 * @return void
	 */
	public void setExecutedReport(Report execute) {
		this.executedReport = execute;
	}

    /**
     * 是否从已执行的报表生成ReportPage.
     * @return 是则返回true
     */
    public boolean isGenerateReportPageFromExecutedReport() {
		return generateReportPageFromExecutedReport;
	}

    /**
     * 设置是否从已执行的报表生成ReportPage
     * @param generateReportPageFromExecutedReport 是否从已执行的报表生成ReportPage
     */
	public void setGenerateReportPageFromExecutedReport(boolean generateReportPageFromExecutedReport) {
		this.generateReportPageFromExecutedReport = generateReportPageFromExecutedReport;
	}

	/**
	 * 判断有没有前一页
	 * 
	 * @param pageIndex
	 *            当前所在的页码
	 * @return 当前页码大于0且不超过已缓冲的页数时返回true,否则返回false
	 */
	public boolean hasPreviousReportPage(int pageIndex) {
		initPageIterator();
		// True only for pageIndex from 1 to the cached size. For example, with 3 cached pages,
		// pageIndex 3 is true and 0 is false.
		return pageIndex > 0 && pageIndex <= reportPageList.size();
	}

	/**
	 * 判断有没有下一页
	 * 
	 * @param pageIndex
	 *            当前所在的页码
	 * @return 读完了已缓冲的所有页时，如果下一次循环还有新页，则返回true，否则返回false
	 *         当前页没有读完所有的页时，如果已缓冲的所有页比当前页多一页以上，则返回true，否则返回false
	 */
	public boolean hasNextReportPage(int pageIndex) {
		initPageIterator();
		// At the last cached page, only the iterator can tell whether more pages exist. For
		// example, with 3 cached pages: pageIndex 2 asks the iterator, pageIndex 1 is true, and
		// pageIndex 5 is false.
		if (pageIndex == reportPageList.size() - 1) {
			return reportPageIterator.hasNext();
		} else { // 如果当前读到的页没有读完，则 只要当前页的下一页 存在于 已经缓冲的reportPages中，则返回true
			return pageIndex < reportPageList.size() - 1;
		}
	}

	/**
	 * 返回已经访问过的(及缓冲的)报表页的总数。
	 * 
	 * @return 已经访问过的(及缓冲的)报表页的总数。
	 */
	public int getAccessedReportPageSize() {
		return reportPageList.size();
	}

	/**
	 * 返回页的序号和reportPage
	 * 
	 * @param pageIndex
	 *            页面序号
	 * @return IndexAndReportPage
	 */
	public IndexAndReportPage getIndexAndReportPage(int pageIndex) {
		// Negative indices give null before the iterator is even built.
		if (pageIndex < 0) {
			return null;
		}
		initPageIterator();
		if (pageIndex < reportPageList.size()) {
			return new IndexAndReportPage(pageIndex, (ReportPage) reportPageList.get(pageIndex));
		}

		// Pulls pages until the index is cached. If the iterator runs out first, the index is
		// clamped to the last cached page. For example, with 2 cached pages, a request for 5 and
		// only one more page available, the cache grows to 3 and the result carries index 2, not
		// 5.
		while (pageIndex >= reportPageList.size()) {
			if (reportPageIterator.hasNext()) {
				reportPageList.add(reportPageIterator.next());
			} else {
				pageIndex = reportPageList.size() - 1;
				break;
			}
		}
		return new IndexAndReportPage(pageIndex, (ReportPage) reportPageList.get(pageIndex));
	}

	/**
	 * 把图片加到reportPageImageList数组中,并返回图片所在的数组下标
	 * 
	 * @param image
	 *            图片
	 * @return 数组下标
	 */
	public int addReportPageImage(Image image) {
		// The index returned is the position of the new image, e.g. 0 for the first image after a
		// clear.
		reportPageImageList.add(image);
		return reportPageImageList.size() - 1;
	}

	/**
	 * 按index找到图片
	 * 
	 * @param index
	 *            下标
	 * @return 图片
	 */
	public Image getReportPageImage(int index) {
		// When the list is empty, the report's background image is added first, so it occupies
		// index 0 and any later page images start at 1.
		if (reportPageImageList != null && reportPageImageList.size() == 0) {
			Background bg = report.getReportSettings().getBackground();
			if (bg != null && (bg instanceof ImageBackground)) {
				ImageBackground imageBackground = (ImageBackground) bg;
				addReportPageImage(GraphHelper.createBufferedImageFromImage(imageBackground.getImage()));
			}
		}

		// The stored image must be a BufferedImage, or this cast fails.
		return (BufferedImage) reportPageImageList.get(index);
	}
	public void clearReportPageImages(){
		reportPageImageList.clear();
	}

	/**
	 * 释放，把缓冲的列表和图片都清除掉
	 * 
	 * @return void
	 */
	public synchronized void release() {
		// Clears the cached pages and images and asks a GroupIterator to stop its thread. It then
		// drops the iterator so that the next page query rebuilds it from the current flag.
		if (reportPageList != null) {
			reportPageList.clear();
		}
		clearReportPageImages();
		if (reportPageIterator != null && (reportPageIterator instanceof GroupIterator)) {
			((GroupIterator) reportPageIterator).setStopThread(true);
		}
		reportPageIterator = null;
	}

	/**
	 * 返回reportPageIterator对象
	 * 
	 * @return reportPageIterator对象
	 */
	public Iterator toReportPageIterator() {
		return new SessionInfoReportPagesIterator(this);
	}
	
	/**
	 * Defaults to true until it is set otherwise.
	 */
	public boolean isCheckedPDFPrint() {
		return isCheckedPDFPrint;
	}

	public void setCheckedPDFPrint(boolean isCheckedPDFPrint) {
		 this.isCheckedPDFPrint = isCheckedPDFPrint;
	}

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}
	private List previousReportCellList = new ArrayList();
	/**
	 * Reads the executedReport field directly rather than getExecutedReport, so no clone is
	 * forced. With no executed report, the list is just left empty. Formula cells store their
	 * computed result instead of the formula.
	 */
	public void copyPreviousReportCellList(){
		previousReportCellList.clear();
		if (executedReport == null)
			return;
		for (int i=0; i<executedReport.getCellElementCount(); i++){
			CellElement cellElement = executedReport.getCellElement(i);
			Object value = cellElement.getValue();
			if (value instanceof Formula){
				value = ((Formula) value).getResult();
			}
			ReportCellData cellData = new ReportCellData();
			cellData.setColumn(cellElement.getColumn());
			cellData.setRow(cellElement.getRow());
			cellData.setValue(value);
			previousReportCellList.add(cellData);
		}
	}
	public void removePreviousReportCellList(){
		previousReportCellList.clear();
	}
	/**
	 * The index is the cell's position in the executed report's cell order at the time of the last
	 * copy.
	 */
	public ReportCellData getPreviousReportCellData(int index){
		return (ReportCellData) previousReportCellList.get(index);
	}

    private List<String> referenceResources = new ArrayList<String>();

    public List<String> getReferenceResources() {
        return referenceResources;
    }

    /**
     * Replaces the list reference; the getter returns the live list itself, not a copy.
     */
    public void setReferenceResources(List<String> referenceResources) {
        this.referenceResources = referenceResources;
    }

    private String snapShot;

    public String getSnapShot() {
        return snapShot;
    }

    public void setSnapShot(String snapShot) {
        this.snapShot = snapShot;
    }
}
