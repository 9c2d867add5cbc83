/*
 * Splits one report into printable pages and hands them out one at a time as an Iterator of
 * ReportPage objects. The constructor does all layout planning up front: it picks the report
 * settings (from the export session's report when a session ID is set), merges template grid data
 * from the session's report business object and adds empty cells where that data has no cell,
 * applies print visibility attributes, records repeated header rows, repeated columns and repeated
 * footer rows, and cuts the sheet into column bands and row bands that fit the paper. The first
 * hasNext call starts PageGenerateThread, which builds and paints one page per band pair in the
 * configured page order, appends each to a synchronized list and sets the volatile finish flag
 * when it stops. hasNext polls that list and next removes its head, so the generator and the
 * consumer coordinate through that list and that flag.
 */
package bof.complexreport.report.core;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.list.DoubleList;
import bof.complexreport.base.core.list.IntList;
import bof.complexreport.data.TableData;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Margin;
import bof.complexreport.report.PaperSize;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportHF;
import bof.complexreport.report.ReportPage;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.CellGUIAttr;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.headerfooter.ReportHFPaintable;
import bof.complexreport.report.core.paint.CellPaintElement;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.core.util.CellElementComparator;
import bof.complexreport.report.io.PDFExporter;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.SessionIDInfor;
import bof.complexreport.web.core.WebUtils;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.managereport.ManageReportModule;
import bof.net.sf.json.JSONObject;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.GaltaNorReportData;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.ReportCellData;
import com.galtanor.managereport.definedformat.AbstractDefinedFormat;
import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.FreeReportBaseBinding;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportInfoCell;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SheetIterator implements Iterator{
    
    /**
     * Display strings indexed by absolute row, then column, built in the constructor from the
     * template's current cell data and info cells; positions without data hold null. Stays null
     * when there is no session report object, and wherever an entry is non-null it replaces the
     * cell's own value when a page is painted.
     */
    private List<List<String>> gridDatas;
    /**
     * Report business object taken from the session attribute; null when there is no export
     * session ID or the attribute is not a report-ID mapping. Parameter-binding cells look up
     * their parameter in its parameter list.
     */
    private ManageReportBO reportBO;
    /**
     * Formatter for date, time, number and string display text, used when a cell has no style
     * format; shared by every paint pass of every page.
     */
    private DataFormatBO bo = new DataFormatBO();
	private Report report;
    /**
     * Float-element helpers computed once in the constructor; each carries the element plus the
     * end column and row it reaches, which decide the pages it lands on.
     */
    private List floatElementExecuteHelperList = new ArrayList();
    /**
     * Snapshot of the report's cells taken after template cells were added; the generating thread
     * sorts it in page order, and the early exit in the main paint loop depends on that order.
     */
    private CellElement[] cellElementArray = new CellElement[0];
    /**
     * Cells of the repeated column band, cloned with columns made relative to the band's first
     * column but rows left as sheet rows; stays the empty list when no repeat columns are set.
     */
    private List colRepeatCELst = Collections.EMPTY_LIST;
    /**
     * Cells of the repeated header rows, cloned with rows made relative to the band's first row
     * and columns left as sheet columns; stays the empty list when no repeat rows are set.
     */
    private List rowRepeatCELst = Collections.EMPTY_LIST;
    /**
     * Cells found at the same column and row values in both repeat lists, moved here so they are
     * drawn in the top-left corner of pages that do not start at column 0 and row 0.
     */
    private List allRepeatCELst = new ArrayList();
    /**
     * Widths of the repeated columns in order; null when none are set, which the offset code
     * treats as zero width and zero extra columns.
     */
    private DoubleList colRepeatWidthList = null;
    /**
     * Heights of the repeated header rows in order; null when none are set.
     */
    private DoubleList rowRepeatHeightList = null;
    /**
     * Cells of the repeated footer rows, cloned with rows made relative to the footer band; stays
     * the empty list when no footer rows are set.
     */
    private List rowRepeatFooterCELst = Collections.EMPTY_LIST;
    /**
     * Heights of the repeated footer rows; null unless footer rows are set, and its sum is taken
     * off the printable height of every page before row banding.
     */
    private DoubleList rowRepeatFooterHeightList;

    /**
     * Per-column widths and, below, per-row heights of the report, taken after print attributes
     * have zeroed hidden columns and rows.
     */
    private DynamicValueList columnWidthList;
    private DynamicValueList rowHeightList;

    /**
     * Band boundaries: element 0 is always 0 and the last is one past the last used column; band k
     * covers [list[k-1], list[k]). For example [0,4,9] gives two column bands, columns 0-3 and
     * columns 4-8.
     */
    private IntList pageColumnIndexList = new IntList();
    /**
     * Row band boundaries with the same layout as the column list.
     */
    private IntList pageRowIndexList = new IntList();

    /**
     * Page number for each page index in generation order; allocated only when some cell asks to
     * restart numbering, otherwise null and numbers come from the index plus the first page
     * number.
     */
    private int[] pageNumberArray = null;
    /**
     * Total for each page index; pages numbered in one run share a single ObjectInteger whose
     * value is raised as the run grows, so every page of the run ends up reading the run's last
     * number.
     */
    private ObjectInteger[] totalPageNumberArray = null;
    /**
     * Number of pages, the product of column bands and row bands; -1 only until the constructor
     * finishes.
     */
    private int pageCount = -1;

    /**
     * Created and started by the first hasNext call; null before that.
     */
    private Thread pageGenerateThread;

    /**
     * Pages waiting to be taken: the generating thread appends at the end and next removes from
     * the front; the synchronized wrapper makes each single add, get and remove atomic across the
     * two threads.
     */
    private List workSheetPageLists = Collections.synchronizedList(new ArrayList());

    /**
     * Set by the generating thread when generation stops, normally or through an exception;
     * volatile so the polling loop in hasNext sees the change.
     */
    private volatile boolean finish = false;
    /**
     * Settings used for paper size, margins, page order and numbering in the constructor;
     * paintReportPage later replaces it with the report's own settings.
     */
    private ReportSettings reportSettings;
    private PaperSize paperSize;
    /**
     * Paper size in paper units, swapped for landscape; set by the generating thread before any
     * page is painted and read again for the header and footer width.
     */
    private double paperWidth;
    private double paperHeight;

	/**
	 * Order of the steps matters: template cells must exist before the cell snapshot, print
	 * attributes must be applied before widths and heights are read, and repeat regions must be
	 * recorded before page breaks, since the break pass subtracts repeat sizes.
	 */
	public SheetIterator(Report report) {
		this.report = report;

        // The export session ID; when present, settings come from the report stored for that
        // session instead of the report passed in.
        String sessionID = (String) PDFExporter.currentSessionID.get();

        if (sessionID != null) {

            final Map sessionIDMap = FRCoreContext.getFRCoreContext()
                    .getSessionIDMap();

            SessionIDInfor sessionIDInfor = (SessionIDInfor) sessionIDMap
                    .get(sessionID);
            Report sessionReport = sessionIDInfor.getReport();

            // A workbook may hold further workbooks; taking report 0 at each level reaches the
            // first non-workbook report, whose settings are then used.
            while (sessionReport instanceof WorkBook) {
                WorkBook workbook = (WorkBook) sessionReport;
                sessionReport = workbook.getReport(0);
            }
            this.reportSettings = sessionReport.getReportSettings();

        } else {
            this.reportSettings = this.report.getReportSettings();
        }

        // Kept for the generating thread, which reads paper width and height from it.
        this.paperSize = reportSettings.getPaperSize();

        //add cell for formdata from report parameters
        if (PDFExporter.currentSessionID.get() != null) {
            //get reportBO
            MappingReportIdAndReportBO mapping = null;
            // The session attribute stored under the same session ID; only a
            // MappingReportIdAndReportBO supplies a report business object, and any other type or
            // a missing attribute leaves reportBO null.
            Object reportObj = ManageReportModule.getInstance().getStateModule().
                    getSessionAttribute((String)PDFExporter.currentSessionID.get());
            if (reportObj instanceof MappingReportIdAndReportBO) {
                mapping = (MappingReportIdAndReportBO) reportObj;
            }
            if (mapping == null) {
               this.reportBO = null;
            }
            else {
               this.reportBO = mapping.getManageReportBO();
            }

            int cellElementCount = report.getCellElementCount();

            // Grid data and extra cells are built only when a report business object exists;
            // otherwise gridDatas stays null and painting uses the cells' own values.
            if(reportBO!=null){
            	List<ReportCell> cellDatas = reportBO.getCurrentTemplate().getCurrentDatas();
            	this.gridDatas = new ArrayList<List<String>>();
            	// Parallel to gridDatas: TRUE marks a position that received data, and a later
            	// reset to null marks a position that already has a cell, so only positions still
            	// TRUE get a new cell.
            	List<List<Boolean>> needCreate = new ArrayList<List<Boolean>>();
            	if(cellDatas != null && ! cellDatas .isEmpty()) {
            	    for(ReportCell cell:cellDatas) {
            	        int row = cell.getRow();
            	        int col = cell.getColumn();
            	        // Rows are appended until index row exists; for example data at row 3 on
            	        // an empty grid adds rows 0 to 3, each starting empty.
            	        while(gridDatas !=null && gridDatas.size()<= row) {
            	            gridDatas.add(new ArrayList<String>());
            	            needCreate.add(new ArrayList<Boolean>());
            	        }
            	        List<String> rowDatas =gridDatas.get(row);
            	        List<Boolean> rowNeed = needCreate.get(row);
            	        // Pads the row with nulls up to the column, so positions between data
            	        // entries read as having no data.
            	        while(rowDatas.size()<=col) {
            	            rowDatas.add(null);
            	            rowNeed.add(null);
            	        }
            	        // Starts from the cell's display value; only values held as Double are
            	        // reworked.
            	        String value = cell.getDisplayValue();
            	        double tempValue = Double.NaN;
                        Object cellValue = cell.getValue();
                        // A Double value has its display text passed through
                        // WriteProcessor.dealwithDisplayValue together with the number, the same
                        // helper that shapes the final display value at paint time.
                        if(cellValue instanceof Double) {
                                tempValue =(Double)cellValue;
                                value =  WriteProcessor.dealwithDisplayValue(tempValue,value).toString();
                        }
            	        // A later entry for the same row and column overwrites an earlier one, and
            	        // info cells processed next overwrite both.
            	        rowDatas.set(col, value);
            	        rowNeed.set(col, Boolean.TRUE);
            	    }
            	}
            	// Report info cells fill the same grid after the cell data.
            	List<ReportInfoCell> repInfoList = reportBO.getCurrentTemplate().getRepInfoData();
            	if( repInfoList != null && ! repInfoList .isEmpty()) {
            	    for(ReportInfoCell cell:repInfoList) {
            	        int row = cell.getRow();
            	        int col = cell.getColumn();
            	        while(gridDatas.size()<= row) {
            	            gridDatas.add(new ArrayList<String>());
            	            needCreate.add(new ArrayList<Boolean>());
            	        }
            	        List<String> rowDatas =gridDatas.get(row);
            	        List<Boolean> rowNeed = needCreate.get(row);
            	        while(rowDatas.size()<=col) {
            	            rowDatas.add(null);
            	            rowNeed.add(null);
            	        }
            	        // A null info value is stored as an empty string rather than null, so the
            	        // position still counts as having data and paints blank instead of falling
            	        // back to the cell's own value.
            	        if(cell.getValue()==null){
            	        	rowDatas.set(col, "");
            	        }else{
            	        	rowDatas.set(col, cell.getValue());
            	        }
            	        
            	        rowNeed.set(col, Boolean.TRUE);
            	    }
            	}
            	// Clears the flag wherever the report already has a cell at that row and column,
            	// so existing cells are reused and only uncovered data positions get new cells;
            	// cells outside the grid are skipped by the size checks.
            	for ( int i = 0; i< cellElementCount; i++) {
                    CellElement element = report.getCellElement(i);
                    int rowIdx = element.getRow();
                    int colIdx = element.getColumn();
                    if(rowIdx<needCreate.size()) {
                       List<Boolean> rowNeed = needCreate.get(rowIdx);
                       if( colIdx < rowNeed.size()){
                            rowNeed.set(colIdx,null);
                       }
                    }
                }
            	// Adds an empty cell for each position still flagged; for example data at row 2,
            	// column 5 with no cell there produces a new cell at (2,5) whose text comes from
            	// gridDatas when painted.
            	for(int i=0; i < needCreate.size(); i++) {
            	    List<Boolean> row = needCreate.get(i);
            	    for(int j= 0; j<row.size(); j++) {
            	        if(row.get(j) != null) {
            	            CellElement element = new CellElement();
                            element.setRow(i);
                            element.setColumn(j);
                            report.addCellElement(element);
            	        }
            	    }
            	}
            	cellElementCount = report.getCellElementCount();
            }
        }
        // Sized once template cells are added above, so cells added there are also painted by
        // the main loop.
        this.cellElementArray = new CellElement[report.getCellElementCount()];
        int len = this.cellElementArray.length;
        for (int i = 0; i < len; i++) {
            this.cellElementArray[i] = report.getCellElement(i);
        }

        // Float-element helpers are computed from the final cell set, including cells just added.
        floatElementExecuteHelperList = ReportHelper.calculateLastColRowAndFlowElementExecuteHelper(report);

        // Runs before the width and height lists are taken, so columns and rows it sets to zero
        // are already zero when those lists are read.
        dealWithCellGUIAttr();

        columnWidthList = ReportHelper.getColumnWidthList(report);
        rowHeightList = ReportHelper.getRowHeightList(report);

        // 重新记录重复区域
        if (this.report instanceof WorkSheet) {
            recordRepeatCellElementList((WorkSheet) this.report);
        }
        // An ExWorkSheet takes its repeat regions from the wrapped oWorkSheet, while its own cells
        // are the ones paged.
        if (this.report instanceof ExWorkSheet) {
            ExWorkSheet exsheet = (ExWorkSheet) this.report;
            recordRepeatCellElementList(exsheet.oWorkSheet);
        }

        // Needs the width and height lists and the repeat widths and heights recorded above.
        dealWithPageInfor();

        // Each band pair is one page; for example column boundaries [0,5,9] and row boundaries
        // [0,20,40,50] give 2 by 3, so 6 pages.
        pageCount = (pageColumnIndexList.size() -1) * (pageRowIndexList.size()
            - 1);
    }

    /**
     * Page count known from the constructor, before any page has been generated.
     */
    public int size() {
        return pageCount;
    }

    /**
     * Applies each cell's print attributes to the report itself, changing values, styles, column
     * widths and row heights in place. A cell without attributes uses the shared default. A
     * visible cell loses its content when content printing is off and its background when
     * background printing is off; an invisible cell loses both value and style. When the resulting
     * value counts as null, hide-column sets every column the cell spans to width 0 and hide-row
     * every spanned row to height 0; a cell at column 4 spanning 2 hides columns 4 and 5.
     */
    private void dealWithCellGUIAttr() {
		int cellElementCount = report.getCellElementCount();
		for (int i = 0; i < cellElementCount; i++) {
			CellElement cellElement = report.getCellElement(i);
			CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
			if (cellGUIAttr == null) {
				cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
			}
			if (cellGUIAttr.isVisible()) {
				if (!cellGUIAttr.isPrintContent()) {
					cellElement.setValue("");
				}
				if (!cellGUIAttr.isPrintBackground()) {
					cellElement.getStyle().setBackground(null);
				}
			} else {
				cellElement.setValue("");
				cellElement.setStyle(null);
			}
			if (ReportHelper.isNull(cellElement.getValue())) {
				if (cellGUIAttr.isHideCol()) {
					for (int ci = 0; ci < cellElement.getColumnSpan(); ci++) {
						report.setColumnWidth(cellElement.getColumn() + ci, 0.0);
					}
				}
				if (cellGUIAttr.isHideRow()) {
					for (int ri = 0; ri < cellElement.getRowSpan(); ri++) {
						report.setRowHeight(cellElement.getRow() + ri, 0.0);
					}
				}
			}
		}
	}

    /**
     * Builds the three repeat lists from the sheet's repeat settings, using the width and height
     * lists already computed, then moves cells shared by the row and column repeat lists into the
     * corner list. Each region is active when either bound is non-negative; the start is clamped
     * to 0 and an end below the start is raised to the start, so start -1 with end 2 means rows 0
     * to 2, and start 3 with end -1 means row 3 alone.
     */
    private void recordRepeatCellElementList(WorkSheet workSheet) {
		{
			int newStartRepeatRow = workSheet.getStartRepeatRow();
			int newEndRepeatRow = workSheet.getEndRepeatRow();
			if (newStartRepeatRow >= 0 || newEndRepeatRow >= 0) {
				this.rowRepeatCELst = new ArrayList();
				newStartRepeatRow = Math.max(0, newStartRepeatRow);
				if (newEndRepeatRow < newStartRepeatRow) {
					newEndRepeatRow = newStartRepeatRow;
				}
				this.rowRepeatHeightList = new DoubleList();
				for (int i = newStartRepeatRow; i <= newEndRepeatRow; i++) {
					// One height per repeated row, in order; its size is the number of grid rows a
					// repeated header adds to later pages.
					this.rowRepeatHeightList.add(this.rowHeightList.get(i));
				}
				CellElement tempCellElement;
				CellElement newCellElement;
				int cellElementCount = workSheet.getCellElementCount();
				for (int i = 0; i < cellElementCount; i++) {
					tempCellElement = workSheet.getCellElement(i);
					// Cells are selected with ReportUtils.contains against a rectangle covering
					// every column and the repeat rows, tested with the cell's column and row;
					// each match is cloned so the report's own cell is left unchanged.
					if (tempCellElement != null && ReportUtils.contains(0, newStartRepeatRow, Integer.MAX_VALUE, newEndRepeatRow - newStartRepeatRow + 1, tempCellElement.getColumn(), tempCellElement
							.getRow())) {
						// If cloning fails the cell is left out of the repeat list without any
						// message.
						try {
							newCellElement = (CellElement) tempCellElement.clone();
							// The span is cut at the band's end and the row made band-relative;
							// for example band rows 2 to 4 and a cell at row 3 spanning 4 give
							// span min(4, 5-3) = 2 and row 1.
							newCellElement.setRowSpan(Math.min(newCellElement.getRowSpan(), newEndRepeatRow + 1 - newCellElement.getRow()));
							newCellElement.setRow(newCellElement.getRow() - newStartRepeatRow);
							this.rowRepeatCELst.add(newCellElement);
						} catch (CloneNotSupportedException cloneNotSupportedException) {
						}
					}
				}
			}
		}

		{
			int newStartRepeatColumn = workSheet.getStartRepeatColumn();
			int newEndRepeatColumn = workSheet.getEndRepeatColumn();
			if (newStartRepeatColumn >= 0 || newEndRepeatColumn >= 0) {
				this.colRepeatCELst = new ArrayList();
				newStartRepeatColumn = Math.max(0, newStartRepeatColumn);
				if (newEndRepeatColumn < newStartRepeatColumn) {
					newEndRepeatColumn = newStartRepeatColumn;
				}
				this.colRepeatWidthList = new DoubleList();
				for (int i = newStartRepeatColumn; i <= newEndRepeatColumn; i++) {
					// One width per repeated column, in order.
					this.colRepeatWidthList.add(this.columnWidthList.get(i));
				}
				CellElement tempCellElement;
				CellElement newCellElement;
				int cellElementCount = workSheet.getCellElementCount();
				for (int i = 0; i < cellElementCount; i++) {
					tempCellElement = workSheet.getCellElement(i);
					// Same selection with the rectangle turned: the repeat columns across every
					// row.
					if (tempCellElement != null && ReportUtils.contains(newStartRepeatColumn, 0, newEndRepeatColumn - newStartRepeatColumn + 1, Integer.MAX_VALUE, tempCellElement.getColumn(), tempCellElement
							.getRow())) {
						try {
							newCellElement = (CellElement) tempCellElement.clone();
							// Column span cut at the band's end and column made band-relative,
							// while the row keeps its sheet index.
							newCellElement.setColumnSpan(Math.min(newCellElement.getColumnSpan(), newEndRepeatColumn + 1 - newCellElement.getColumn()));
							newCellElement.setColumn(newCellElement.getColumn() - newStartRepeatColumn);
							this.colRepeatCELst.add(newCellElement);
						} catch (CloneNotSupportedException cloneNotSupportedException) {
						}
					}
				}
			}
		}

		{
			int newStartRepeatFooterRow = workSheet.getStartRepeatFooterRow();
			int newEndRepeatFooterRow = workSheet.getEndRepeatFooterRow();
			if (newStartRepeatFooterRow >= 0 || newEndRepeatFooterRow >= 0) {
				this.rowRepeatFooterCELst = new ArrayList();
				newStartRepeatFooterRow = Math.max(0, newStartRepeatFooterRow);
				if (newEndRepeatFooterRow < newStartRepeatFooterRow) {
					newEndRepeatFooterRow = newStartRepeatFooterRow;
				}
				// Footer heights are collected the same way as header heights; footer cells are
				// drawn below the body on pages outside the last row band.
				this.rowRepeatFooterHeightList = new DoubleList();
				for (int i = newStartRepeatFooterRow; i <= newEndRepeatFooterRow; i++) {
					this.rowRepeatFooterHeightList.add(this.rowHeightList.get(i));
				}
				CellElement tempCellElement;
				CellElement newCellElement;
				int cellElementCount = workSheet.getCellElementCount();
				for (int i = 0; i < cellElementCount; i++) {
					tempCellElement = workSheet.getCellElement(i);
					if (tempCellElement != null && ReportUtils.contains(0, newStartRepeatFooterRow, Integer.MAX_VALUE, newEndRepeatFooterRow - newStartRepeatFooterRow + 1, tempCellElement.getColumn(),
							tempCellElement.getRow())) {
						try {
							newCellElement = (CellElement) tempCellElement.clone();
							// Row span cut at the footer band's end and row made footer-relative.
							newCellElement.setRowSpan(Math.min(newCellElement.getRowSpan(), newEndRepeatFooterRow + 1 - newCellElement.getRow()));
							newCellElement.setRow(newCellElement.getRow() - newStartRepeatFooterRow);
							this.rowRepeatFooterCELst.add(newCellElement);
						} catch (CloneNotSupportedException cloneNotSupportedException) {
						}
					}
				}
			}
		}

		// A row-repeat cell with the same column and row values as a column-repeat cell goes to
		// the corner: its spans become the smaller of the two, it moves to allRepeatCELst, and it
		// is removed from both lists. The ri-- after removing from rowRepeatCELst keeps the next
		// row cell, now shifted down to index ri, from being skipped, and the break stops after
		// the first column match.
		for (int ri = 0; ri < this.rowRepeatCELst.size(); ri++) {
			CellElement rce = (CellElement) this.rowRepeatCELst.get(ri);
			for (int ci = 0, clen = this.colRepeatCELst.size(); ci < clen; ci++) {
				CellElement cce = (CellElement) this.colRepeatCELst.get(ci);
				if (rce.getColumn() == cce.getColumn() && rce.getRow() == cce.getRow()) {
					rce.setRowSpan(Math.min(rce.getRowSpan(), cce.getRowSpan()));
					rce.setColumnSpan(Math.min(rce.getColumnSpan(), cce.getColumnSpan()));
					this.allRepeatCELst.add(rce);
					this.colRepeatCELst.remove(ci);
					this.rowRepeatCELst.remove(ri);
					ri--;
					break;
				}
			}
		}
    }

    /**
     * Cuts the sheet into column bands and row bands and, when some cell asks for renumbering,
     * precomputes page numbers and totals. Bands are filled greedily up to the printable size,
     * with forced breaks from cell flags; bands after the first in each direction lose room to the
     * repeated columns or rows they also carry.
     */
    private void dealWithPageInfor() {
        PaperSize paperSize = reportSettings.getPaperSize();
        Margin margin = reportSettings.getMargin();

        double paperWidth = paperSize.getWidth();
        double paperHeight = paperSize.getHeight();

        //it will good for landscape
        if(reportSettings.getOrientation() == 1)
        {
            // With orientation 1 and a portrait paper size, width and height are swapped so the
            // longer side becomes the width; for example 210 by 297 becomes 297 by 210.
            if(paperSize.getWidth()<paperSize.getHeight())
            {
                paperWidth = Math.max(paperSize.getWidth(),paperSize.getHeight());
                paperHeight = Math.min(paperSize.getWidth(),paperSize.getHeight());
            }
        }

        // Printable width in pixels: paper width minus left and right margins, times resolution.
        double paperPaintWidth = (paperWidth - margin.getLeft() -
                margin.getRight()) * reportSettings.getResolution();
        // Printable height also leaves out the header and footer heights.
        double paperPaintHeight = (paperHeight - margin.getTop() -
                                   margin.getBottom() -
                                   reportSettings.getHeaderHeight() -
                                   reportSettings.getFooterHeight()) *
                                  reportSettings.getResolution();

        // Each break index is the first column or row of the page that starts there.
        IntList breakColumnIndexList = new IntList();
        IntList breakRowIndexList = new IntList();

        IntList repageRowIndexList = new IntList();
        IntList repageColumnIndexList = new IntList();

        // Page-after flags break at the first column or row past the cell's span, page-before
        // flags at the cell's own column or row; a cell at column 2 spanning 3 with page-after
        // breaks at column 5. When the cell also has the repage flag, the same index restarts page
        // numbering.
        for (int i = 0; i < report.getCellElementCount(); i++) {
            CellElement ce = report.getCellElement(i);
            if (ce.isPageAfterColumn()) {
                breakColumnIndexList.add(ce.getColumn() + ce.getColumnSpan());

                if (ce.isRepage()) {
                    repageColumnIndexList.add(ce.getColumn() + ce.getColumnSpan());
                }
            }

            if (ce.isPageBeforeColumn()) {
                breakColumnIndexList.add(ce.getColumn());

                if (ce.isRepage()) {
                    repageColumnIndexList.add(ce.getColumn());
                }
            }

            if (ce.isPageAfterRow()) {
                breakRowIndexList.add(ce.getRow() + ce.getRowSpan());

                if (ce.isRepage()) {
                    repageRowIndexList.add(ce.getRow() + ce.getRowSpan());
                }
            }

            if (ce.isPageBeforeRow()) {
                breakRowIndexList.add(ce.getRow());

                if (ce.isRepage()) {
                    repageRowIndexList.add(ce.getRow());
                }
            }
        }

        // Column bands always start at column 0.
        pageColumnIndexList = new IntList();
        pageColumnIndexList.add(0);

        double tmpWidth = 0;
        // One past the last used column; each report subtype's own getLastColumn is preferred when
        // the object is one of them.
        int lastColumn = report.getLastColumn() + 1;
        if (report instanceof WorkBook) {
          lastColumn = ((WorkBook) report).getLastColumn() + 1;
        } else if (report instanceof WorkSheet) {
          lastColumn = ((WorkSheet) report).getLastColumn() + 1;
        } else if (report instanceof ExWorkSheet) {
          lastColumn = ((ExWorkSheet) report).getLastColumn() + 1;
        }

        // Adds widths until the sum passes the printable width or a forced break falls at column
        // i, then starts a band at i with the sum reset to column i's width. Column 0 never starts
        // a band, so an over-wide first column stays on the first page. For example five columns
        // of width 100, printable width 250 and no repeats break at 2 and 4, giving [0,2,4,5].
        for (int i = 0; i < lastColumn; i++) {
            tmpWidth += columnWidthList.get(i);
            if (i != 0 &&
                (!(tmpWidth <= paperPaintWidth) ||
                 breakColumnIndexList.contain(i))) {
                // On the first break only, the repeated columns' total width comes off the
                // printable width, since every later band is printed after them.
                if (pageColumnIndexList.size() == 1) {
                    paperPaintWidth -= (colRepeatWidthList == null ? 0 :
                                        colRepeatWidthList.toSum());
                }
                pageColumnIndexList.add(i);
                tmpWidth = columnWidthList.get(i);
            }
        }
        // Closing boundary, so the last band runs to the last used column.
        pageColumnIndexList.add(lastColumn);

        pageRowIndexList = new IntList();
        pageRowIndexList.add(0);

        double tmpHeight = 0;
        // One past the last used row, preferring the subtype's own getLastRow.
        int lastRow = report.getLastRow() + 1;
        if (report instanceof WorkBook) {
            lastRow = ((WorkBook) report).getLastRow() + 1;
        } else if (report instanceof WorkSheet) {
            lastRow = ((WorkSheet) report).getLastRow() + 1;
        }else if (report instanceof ExWorkSheet) {
          lastRow = ((ExWorkSheet) report).getLastRow() + 1;
        }

        // Footer rows take room on every page, so their height comes off before banding.
        paperPaintHeight -= (rowRepeatFooterHeightList == null ? 0 :
                             rowRepeatFooterHeightList.toSum());

        // Same greedy banding as for columns, using heights, forced row breaks and the repeated
        // header rows.
        for (int i = 0; i < lastRow; i++) {
            tmpHeight += rowHeightList.get(i);
            if (i != 0 &&
                (!(tmpHeight <= paperPaintHeight) ||
                 breakRowIndexList.contain(i))) {
                if (pageRowIndexList.size() == 1) {
                    paperPaintHeight -= (rowRepeatHeightList == null ? 0 :
                                         rowRepeatHeightList.toSum());
                }
                pageRowIndexList.add(i);
                tmpHeight = rowHeightList.get(i);
            }
        }
        pageRowIndexList.add(lastRow);

        //add for total number
        if (repageRowIndexList.size() > 0 || repageColumnIndexList.size() > 0) {
            // One slot per page; for example 2 column bands and 3 row bands give 6 slots.
            this.pageNumberArray = new int[(pageColumnIndexList.size() - 1) *
                                   (pageRowIndexList.size() - 1)];
            this.totalPageNumberArray = new ObjectInteger[(pageColumnIndexList.
                size() - 1) * (pageRowIndexList.size() - 1)];
            // Starts one below the first number so the first page, once incremented, gets the
            // first page number.
            int pageNumber = reportSettings.getFirstPageNumber() - 1;
            // Holder shared by the current run; its value ends at the run's last number.
            ObjectInteger oi = new ObjectInteger(1);
            int arrayidx = 0;
            int pageOrder = reportSettings.getPageOrder();
            // Pages are visited in the same order the generating thread builds them, column bands
            // outer for order 0 and row bands outer otherwise, so arrayidx matches the page index
            // used when painting.
            if (pageOrder == 0) {
                for (int c = 1; c < pageColumnIndexList.size(); c++) {
                    for (int r = 1; r < pageRowIndexList.size(); r++) {
                        // A page continues the current run when neither its first row nor its
                        // first column is a pending repage index: the number goes up by one and
                        // the page shares the run's ObjectInteger, whose value now equals that
                        // number.
                        if (!repageRowIndexList.contain(pageRowIndexList.get(r -
                              1)) &&
                            !repageColumnIndexList.contain(pageColumnIndexList.
                              get(c -
                                  1))) {
                            pageNumber += 1;
                            pageNumberArray[arrayidx] = pageNumber;
                            oi.setValue(pageNumber);
                            totalPageNumberArray[arrayidx] = oi;
                        }
                        else {
                            // A page starting at a repage index restarts the run at the first page
                            // number with a fresh total holder, and the index is removed so only
                            // the first page starting there restarts. For example with first page
                            // 1, one column band and a repage at the start of row band 2 of 3,
                            // pages get numbers 1, 1, 2 and totals 1, 2, 2.
                            int rowindex = repageRowIndexList.indexOf(
                                pageRowIndexList.get(r - 1));
                            if (rowindex > -1)
                                repageRowIndexList.remove(rowindex);

                            int columnindex = repageColumnIndexList.indexOf(
                                pageColumnIndexList.get(c - 1));
                            if (columnindex > -1)
                                repageColumnIndexList.remove(columnindex);
                            pageNumber = reportSettings.getFirstPageNumber();
                            pageNumberArray[arrayidx] = pageNumber;
                            oi = new ObjectInteger(1);
                            totalPageNumberArray[arrayidx] = oi;
                        }
                        arrayidx += 1;
                    }
                }

            }
            else {
                // Row-first order applies the same numbering rules with row bands outer.
                for (int r = 1; r < pageRowIndexList.size(); r++) {
                    for (int c = 1; c < pageColumnIndexList.size();
                                     c++) {
                        if (!repageRowIndexList.contain(pageRowIndexList.get(r -
                              1)) &&
                            !repageColumnIndexList.contain(pageColumnIndexList.
                              get(c -
                                  1))) {
                            pageNumber += 1;
                            pageNumberArray[arrayidx] = pageNumber;
                            oi.setValue(pageNumber);
                            totalPageNumberArray[arrayidx] = oi;
                        }
                        else {
                            int rowindex = repageRowIndexList.indexOf(
                                pageRowIndexList.get(r - 1));
                            if (rowindex > -1)
                                repageRowIndexList.remove(rowindex);

                            int columnindex = repageColumnIndexList.indexOf(
                                pageColumnIndexList.get(c - 1));
                            if (columnindex > -1)
                                repageColumnIndexList.remove(columnindex);
                            pageNumber = reportSettings.getFirstPageNumber();
                            pageNumberArray[arrayidx] = pageNumber;
                            oi = new ObjectInteger(1);
                            totalPageNumberArray[arrayidx] = oi;
                        }
                        arrayidx += 1;
                    }
                }
            }
        }

    }

    /**
     * Produces every page in the background and appends it to workSheetPageLists; finish is set
     * once generation ends, after the last page is added or when it fails, which is what hasNext
     * relies on to stop waiting.
     */
    class PageGenerateThread extends Thread {

	    /**
	     * Session and request are captured when the thread object is created, on the thread that
	     * calls hasNext.
	     */
	    private HttpSession session =  ManageReportModule
        .getInstance().getStateModule().getSession();

        private HttpServletRequest request = ManageReportModule
        .getInstance().getStateModule().getRequest();

        /**
         * Builds every page in band order. For order 0 the cell snapshot is sorted column first
         * and column bands are the outer loop; otherwise it is sorted row first and row bands are
         * outer. Each page gets width and height arrays that prepend repeated columns and rows on
         * all but the first band in that direction, a rectangle of its body area in grid units,
         * and a flag that is true only for the final band pair.
         */
        public void run() {
            // Setting them back into the state module first lets state-module lookups made during
            // generation see the caller's session and request.
            ManageReportModule.getInstance().getStateModule().setSession(session);
            ManageReportModule.getInstance().getStateModule().setRequest(request);
            try {
            // Same landscape swap as the constructor; the fields are read later by paintReportPage
            // for the header and footer width.
            paperWidth = paperSize.getWidth();
            paperHeight = paperSize.getHeight();

            //it will good for landscape
            if(reportSettings.getOrientation() == 1)
            {
                if(paperSize.getWidth()<paperSize.getHeight())
                {
                    paperWidth = Math.max(paperSize.getWidth(),paperSize.getHeight());
                    paperHeight = Math.min(paperSize.getWidth(),paperSize.getHeight());
                }
            }

            int idx = 0;
            int pageOrder = reportSettings.getPageOrder();

            if (pageOrder == 0) {
                // Column-first sort lets the main paint loop stop at the first cell past the
                // page's last column.
                Arrays.sort(cellElementArray, CellElementComparator.
                            getColumnFirstComparator());

                // Each column band's width array is built once and reused for every row band
                // inside it.
                for (int i = 1; i < pageColumnIndexList.size(); i++) {
                    int startColumn = pageColumnIndexList.get(i -
                            1);
                    int endColumn = pageColumnIndexList.get(i);

                    // Later column bands prepend the repeated columns' widths; for example repeat
                    // widths [50,50] and band [3,6) give an array of length 5: 50, 50, then the
                    // widths of columns 3, 4 and 5.
                    int repeatSize = colRepeatWidthList == null ? 0 :
                                     colRepeatWidthList.size();
                    int colSize = endColumn - startColumn;
                    if (repeatSize != 0 && i != 1) {
                        colSize += colRepeatWidthList.size();
                    }

                    double[] columnWidthArray = new double[colSize];
                    int colIndex = 0;
                    if (repeatSize != 0 && i != 1) {
                        for (int ii = 0; ii < colRepeatWidthList.size(); ii++) {
                            columnWidthArray[colIndex++] = colRepeatWidthList.get(
                                    ii);
                        }
                    }
                    for (int ii = 0; ii < endColumn - startColumn; ii++) {
                        columnWidthArray[colIndex++] = columnWidthList.get(ii +
                                startColumn);
                    }

                    for (int j = 1; j < pageRowIndexList.size(); j++) {
                        int startRow = pageRowIndexList.get(j - 1);
                        int endRow = pageRowIndexList.get(j);

                        // Rows follow the same rule: every row band after the first starts with
                        // the repeated header heights.
                        repeatSize = rowRepeatHeightList == null ? 0 :
                                     rowRepeatHeightList.size();
                        int rowSize = endRow - startRow;
                        if (repeatSize != 0 && j != 1) {
                            rowSize += rowRepeatHeightList.size();
                        }

                        double[] rowHeightArray = new double[rowSize];
                        int rowIndex = 0;
                        if (repeatSize != 0 && j != 1) {
                            for (int ii = 0; ii < rowRepeatHeightList.size();
                                 ii++) {
                                rowHeightArray[rowIndex++] = rowRepeatHeightList.get(
                                        ii);
                            }
                        }
                        for (int ii = 0; ii < endRow - startRow; ii++) {
                            rowHeightArray[rowIndex++] = rowHeightList.get(ii +
                                    startRow);
                        }

                        ReportPage reportPage = createReportPage(report,
                                paperWidth, paperHeight,
                                columnWidthArray,
                                rowHeightArray);

                        // The body area in columns and rows, without the repeated columns and
                        // rows, which paintReportPage places in front from the repeat lists.
                        Rectangle reportPageRect = new Rectangle(startColumn,
                                startRow,
                                endColumn - startColumn, endRow - startRow);

                        // idx counts pages in the same order as the numbering arrays.
                        paintReportPage(reportPage, reportPageRect, idx,
                                        (i == pageColumnIndexList.size() - 1 &&
                                         j ==
                                         pageRowIndexList.size() - 1)
                                       );
                        // Publishing each page as soon as it is painted lets hasNext return true
                        // while later pages are still being built.
                        workSheetPageLists.add(reportPage);
                        idx++;
                    }
                }
            } else {
                Arrays.sort(cellElementArray, CellElementComparator.
                            getRowFirstComparator());

                // Row-first: each row band's height array is built once and reused for every
                // column band inside it.
                for (int j = 1; j < pageRowIndexList.size(); j++) {
                    int startRow = pageRowIndexList.get(j - 1);
                    int endRow = pageRowIndexList.get(j);

                    int repeatSize = rowRepeatHeightList == null ? 0 :
                                     rowRepeatHeightList.size();
                    // In row-first order each row band except the last also reserves the footer
                    // heights.
                    int repeatFooterSize = rowRepeatFooterHeightList == null ? 0 :
                            rowRepeatFooterHeightList.size();
                    int rowSize = endRow - startRow;
                    if (repeatSize != 0 && j != 1) {
                        rowSize += rowRepeatHeightList.size();
                    }

                    if (repeatFooterSize != 0 && j != pageRowIndexList.size() - 1) {
                        rowSize += rowRepeatFooterHeightList.size();
                    }

                    double[] rowHeightArray = new double[rowSize];
                    int rowIndex = 0;
                    if (repeatSize != 0 && j != 1) {
                        for (int ii = 0; ii < rowRepeatHeightList.size();
                             ii++) {
                            rowHeightArray[rowIndex++] = rowRepeatHeightList.get(
                                    ii);
                        }
                    }
                    for (int ii = 0; ii < endRow - startRow; ii++) {
                        rowHeightArray[rowIndex++] = rowHeightList.get(ii +
                                startRow);
                    }

                    // Footer heights go after the body rows, where paintReportPage draws the
                    // footer cells.
                    if (repeatFooterSize != 0 && j != pageRowIndexList.size() - 1) {
                        for (int ii = 0; ii < rowRepeatFooterHeightList.size();
                             ii++) {
                            rowHeightArray[rowIndex++] = rowRepeatFooterHeightList.get(
                                    ii);
                        }
                    }

                    for (int i = 1; i < pageColumnIndexList.size(); i++) {
                        int startColumn = pageColumnIndexList.get(i - 1);
                        int endColumn = pageColumnIndexList.get(i);

                        repeatSize = colRepeatWidthList == null ? 0 :
                                     colRepeatWidthList.size();
                        int colSize = endColumn - startColumn;
                        if (repeatSize != 0 && i != 1) {
                            colSize += colRepeatWidthList.size();
                        }

                        double[] columnWidthArray = new double[colSize];
                        int colIndex = 0;
                        if (repeatSize != 0 && i != 1) {
                            for (int ii = 0; ii < colRepeatWidthList.size();
                                 ii++) {
                                columnWidthArray[colIndex++] =
                                        colRepeatWidthList.
                                        get(ii);
                            }
                        }
                        for (int ii = 0; ii < endColumn - startColumn; ii++) {
                            columnWidthArray[colIndex++] = columnWidthList.get(ii +
                                    startColumn);
                        }

                        ReportPage reportPage = createReportPage(report,
                                paperWidth, paperHeight,
                                columnWidthArray,
                                rowHeightArray);

                        Rectangle reportPageRect = new Rectangle(startColumn,
                                startRow,
                                endColumn - startColumn, endRow - startRow);

                        paintReportPage(reportPage, reportPageRect, idx,
                                        (i == pageColumnIndexList.size() - 1 &&
                                         j ==
                                         pageRowIndexList.size() - 1)
                                       );
                        workSheetPageLists.add(reportPage);
                        idx++;
                    }
                }
            }

            } finally {
                // Set in finally so that an exception during generation still ends the wait in
                // hasNext; the log line after it is reached only on normal completion.
                finish = true;
            }

            FRContext.getFRContext().getLogger().log(Level.INFO,
                "finish generate pages");
        }

        /**
         * Makes an empty page sized from the report's own settings: paper size, margins and header
         * and footer heights are multiplied by resolution, and the background is set only when
         * background printing is on. For example a width of 8 at resolution 96 gives 768. Column
         * widths and row heights are the arrays built by run, repeats included.
         */
        private ReportPage createReportPage(Report report, double paperWidth,
                                            double paperHeight,
                                            double[] columnWidthArray,
                                            double[] rowHeightArray) {

            ReportSettings rss = report.getReportSettings();
            Margin margin = rss.getMargin();
            ReportPage reportPage = new ReportPage();
            reportPage.setOrientation(rss.getOrientation());
            reportPage.setWidth(paperWidth * rss.getResolution());
            reportPage.setHeight(paperHeight * rss.getResolution());
            reportPage.setMarginTop(margin.getTop() * rss.getResolution());
            reportPage.setMarginLeft(margin.getLeft() * rss.getResolution());
            reportPage.setMarginBottom(margin.getBottom() * rss.getResolution());
            reportPage.setMarginRight(margin.getRight() * rss.getResolution());
            reportPage.setHorizontalCenterOnPage(rss.
                                                 isHorizontalCenterOnPage());
            reportPage.setVerticalCenterOnPage(rss.isVerticalCenterOnPage());
            reportPage.setHeaderHeight(rss.getHeaderHeight() *
                                       rss.getResolution());
            reportPage.setFooterHeight(rss.getFooterHeight() *
                                       rss.getResolution());

            if (rss.isPrintBackground()) {
                reportPage.setBackground(rss.getBackground());
            }

            reportPage.setColumnWidthArray(columnWidthArray);
            reportPage.setRowHeightArray(rowHeightArray);

            return reportPage;
        }

        /**
         * Adds every paint element of one page: corner repeat cells, repeated columns, repeated
         * header rows, repeated footer rows, body cells, float elements, then header and footer.
         * Body content is shifted right and down by the repeat widths and heights whenever the
         * page does not start at column 0 or row 0. Each cell value goes through the same chain:
         * template grid text, display formatting, parameter and binding text, page-number
         * substitution, then scale and style format.
         */
        private void paintReportPage(ReportPage reportPage,
                                     Rectangle pageRectangle, int idx,
                                     boolean isLastPage) {

    		// Replaces the shared settings field with the report's own settings, which page order,
    		// first page number, margins and header and footer sizes below come from.
    		reportSettings = report.getReportSettings();
    		//当前打印格式
            int pageOrder = reportSettings.getPageOrder();
            //初始页
            int firstPageNumber = reportSettings.getFirstPageNumber();
            //当前页
            int pageNumber = idx+firstPageNumber;
            // Precomputed numbers win when present; otherwise the number is the index plus the
            // first page number, so index 3 with first page 1 gives 4.
            if (pageNumberArray != null && pageNumberArray.length > idx) {
                pageNumber = pageNumberArray[idx];
            }
            // Total defaults to the whole page count and is replaced by the run total when
            // numbering restarts.
            int totalPageNumber = pageCount;
            if (totalPageNumberArray != null &&
                totalPageNumberArray.length > idx) {
                totalPageNumber = totalPageNumberArray[idx].
                                  getValue();
            }

            // Inclusive last column and row of the body; for example x 4 and width 3 give columns
            // 4 to 6.
            int startColumn = pageRectangle.x;
            int startRow = pageRectangle.y;
            int endColumn = startColumn + pageRectangle.width - 1;
            int endRow = startRow + pageRectangle.height - 1;

            // Pixel offset of the body's top-left corner; stays 0 on the first band in each
            // direction.
            double startPaintX = 0;
            double startPaintY = 0;

            // Number of repeated columns and rows placed before the body in grid positions; stays
            // 0 on first bands.
            int extraColumn = 0;
            int extraRow = 0;

            // deal repat cellelement

                if(startColumn > 0 || startRow > 0) {
                    // Corner cells are drawn on every page that starts past column 0 or row 0.
                    int alen = allRepeatCELst.size();
                    for(int ai=0; ai<alen; ai++) {
                        CellElement ce = (CellElement)allRepeatCELst.get(ai);
                        try {
                            // Works on a clone so page-number substitution does not change the
                            // stored corner cell; if cloning fails the stored cell is used.
                            ce = (CellElement) ce.clone();
                        }
                        catch (CloneNotSupportedException e) {
                        }
                        Object value = ce.getValue();
                        String cellData = null;
                        int rowIdx = ce.getRow();
                        int colIdx = ce.getColumn();
                        // Grid text is looked up with the cell's stored indexes, which are
                        // band-relative for corner cells.
                        if(gridDatas !=null && gridDatas.size() > rowIdx) {
                               List<String> rowDatas = gridDatas.get(rowIdx);
                               if(rowDatas.size() > colIdx) {
                                   cellData= rowDatas.get(colIdx);
                               }
                        }

            	          //将数字字符串格式化显示文本

            	          String displayValue = null;
            	          Format format =ce.getStyle().getFormat();
            	          String type =ce.getValueType();
            	          // Without a style format, strings, numbers and dates get display text
            	          // from the formatter by value type: dates use date, timestamp or time
            	          // format, with no type meaning date; numbers become plain text or
            	          // string, integer or double format; other values become formatted or raw
            	          // text. An integer type truncates first, so 12.7 is formatted as 12, and
            	          // an unmatched type leaves the display text null.
            	          if(value instanceof Number || value instanceof String || value instanceof Date){
            		         if(format == null){
            	                String valueStr = Utils.objectToString(value);
                              if(value instanceof Date){
                                   if(type == null || type.equalsIgnoreCase(ValueType.DATE.name())){	//日期格式化
                            		       displayValue = bo.formatDate((Date)value,ce.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.DATETIME.name())){	//时间格式化
                            		       displayValue = bo.formatTimestamp((Date)value,ce.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.TIME.name())){
                            		       displayValue = bo.formatTime((Date)value,ce.getDataFormat());
                                      }
                              }else if(value instanceof Number) {
                                   if(type == null) {
                                     displayValue = valueStr;
                                   }else if(type.equalsIgnoreCase(ValueType.STRING.name())){
                                     displayValue = bo.formatString(valueStr,ce.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.INTEGER.name())){
               	                     displayValue = bo.formatInteger((int)Double.parseDouble(valueStr),ce.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.DOUBLE.name())){
               	                     displayValue = bo.formatDouble(Double.parseDouble(valueStr),ce.getDataFormat());
                                   }
                              }else if(value instanceof Image || value instanceof UploadedImage){
                              }else if(! StringUtil.isNullOrEmpty(type)){
                                   displayValue = bo.formatString(valueStr,ce.getDataFormat());
                              }else{
                                   displayValue = valueStr;
                              }

            		     }

            	       }
            	       // Grid data from the template takes the place of the cell's stored value,
            	       // and displayValue computed from the stored value is dropped.
            	       if(cellData!=null){
            	          displayValue = null;
            		      value= cellData;
            	       }

                               // Binding values are drawn without the cell's background.
                               if (value instanceof FreeReportBaseBinding) {
                                  ce.getStyle().setBackground(null);
                               }
                                // A parameter binding becomes the display value of the parameter
                                // whose name equals the binding's id, or its value as a string
                                // when the display value is empty. The noTitle flag in the stored
                                // parameter definition decides whether the alias and the colon
                                // shown go in front, so alias Region and value North give
                                // Region：North. With no matching parameter the binding stays as
                                // the value.
                                if (value instanceof ParamBinding) {
                                   ParamBinding bind = (ParamBinding) value;
                                   boolean noTitle = false;
                                   String paramValue = null;
                                   String paramAlias = null;
                                   for (Param param : reportBO.getParamList()) {
                                      if (!param.getName().equals(bind.getId())) {
                                         continue;
                                      }
                                      Parameter p = (Parameter) GaltaNorDAOFactory.
                                                    getParameterDAO().load(param.
                                              getId());
                                      if (p != null && p.getComponentDefine() != null) {
                                         JSONObject obj = JSONObject.fromString(p.
                                                 getComponentDefine());

                                         if (obj.has("noTitle")) {
                                            noTitle = obj.getBoolean("noTitle");
                                         }
                                      }
                                      paramValue = param.getDisplayValue();
                                      if (StringUtil.isNullOrEmpty(paramValue)) {
                                         paramValue = String.valueOf(param.getValue());
                                      }
                                      paramAlias = param.getAlias();
                                      break;
                                   }
                                   if (paramValue != null) {
                                      if (!noTitle) {
                                         paramValue = paramAlias + "：" +
                                                      paramValue;
                                      }
                                      //替换参数值中的换行符
                                      paramValue = Utils.replaceNewLineChar(
                                              paramValue);
                                      value = paramValue;
                                   };
                                }else if(value instanceof MetricBinding || value instanceof AttributeBinding
                                     || value instanceof ExtendMetricBinding || value instanceof ExtendAttributeBinding)
    	                              {
    	                                 // Metric and attribute bindings, plain or extended, are
    	                                 // drawn as their toString text.
    	                                 value = value.toString();

    	                               }else if(value instanceof GaltaNorReportParameter){
    	                              	 // A report-parameter value is replaced by text built from
    	                              	 // the parameters of the report's table data sources of
    	                              	 // the parameter-carrying report data type.
    	                              	 List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
                                            Report report = SheetIterator.this.report;
    	                              	 List<ClientReportView> viewList = new ArrayList<ClientReportView>();
                                            for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
                                                TableData obj = report.getTableData(it.next());
                                                if (obj instanceof GaltaNorReportData) {
                                                    GaltaNorReportData data = (GaltaNorReportData) obj;
                                                    // Only data sources with at least one report
                                                    // parameter contribute their view.
                                                    if (data.getReportParameterList().size() > 0) {
                                                        viewList.add(data.report);
                                                    }
                                                }
                                            }
                                            for (ClientReportView view : viewList) {
                                                paramsList.addAll(view.getReportBean().getParams());
                                            }

                                            // Each parameter with the same id adds its name, a
                                            // colon and its display value, or only the display
                                            // value when noTitle is set; several matches run
                                            // together with no separator, and no match gives an
                                            // empty string.
                                            StringBuffer sBuf = new StringBuffer();
                                            for(ReportParameterBO param:paramsList){
                                                if(StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())){
                                                    JSONObject obj = JSONObject.fromString(param.getComponentDefine());


                                                    boolean noTitle = false;
                                                    if (obj.has("noTitle")) {
                                                     noTitle = obj.getBoolean("noTitle");
                                                    }
                                                    if(!noTitle){
                                                    sBuf.append(param.getName()+":"+param.getDisplayValue());
                                                    }else{
                                                    sBuf.append(param.getDisplayValue());
                                                    }
                                                }
                                            }
                                           value = sBuf.toString();
    	                              }

                        //dealwith pagenumber
                        value = dealWithPageNumber(ce, totalPageNumber,
                                                   pageNumber, value);
                 // Runs after page-number substitution, so a formula's substituted result is what
                 // gets scaled and formatted.
                 value =dealwithDisplayValue(ce,value,displayValue);
                        // Corner cells are laid out from repeat sizes alone: x is the total width
                        // of repeated columns before the cell's column and width the sum over its
                        // span, and likewise for rows; repeat widths [40,60] and a cell at
                        // relative column 1 give x 40 and width 60.
                        Rectangle2D paintRectangle = new
                                Rectangle2D.Double(
                                        colRepeatWidthList.toRangeSum(0,
                                        ce.getColumn()),
                                        rowRepeatHeightList.toRangeSum(0,
                                        ce.getRow()),
                                        colRepeatWidthList.toRangeSum(ce.
                                        getColumn(),
                                        ce.getColumn() +
                                        ce.getColumnSpan()),
                                        rowRepeatHeightList.toRangeSum(ce.
                                        getRow(),
                                        ce.getRow() + ce.getRowSpan()));

                        // The clip covers the whole cell, so nothing is cut.
                        Rectangle2D clipRectangle = new
                                Rectangle2D.Double(0, 0,
                                                   paintRectangle.getWidth(),
                                                   paintRectangle.getHeight());
                        CellPaintElement cellPaintElement = ReportHelper.
                                generateCellPaintElement(ce,
                                paintRectangle, clipRectangle, value);
                                // Grid position within the page is the cell's band-relative column
                                // and row.
                                cellPaintElement.setColumn(ce.getColumn());
                                cellPaintElement.setRow(ce.getRow());
                        reportPage.addPaintElement(cellPaintElement);
                    }
                }
            // On pages after the first column band, body content starts after the repeated
            // columns: startPaintX is their total width and extraColumn their count.
            if (startColumn > 0) {
                startPaintX =
                        colRepeatWidthList == null ? 0 : colRepeatWidthList.
                        toSum();
                extraColumn = colRepeatWidthList == null ? 0 :
                              colRepeatWidthList.size();
            }
            // Same shift downward by the repeated header rows on pages after the first row band.
            if (startRow > 0) {
                startPaintY =
                        rowRepeatHeightList == null ? 0 : rowRepeatHeightList.
                        toSum();
                extraRow = rowRepeatHeightList == null ? 0 :
                           rowRepeatHeightList.size();
            }

            // deal colRepeatElementCELst
            if (startColumn > 0 && colRepeatCELst != null) {
                // Repeated columns are drawn only on pages after the first column band; their
                // cells keep sheet rows, so rows are compared with the page's row range.
                for (int i = 0, count = colRepeatCELst.size(); i < count; i++) {
                    CellElement cellElement = (CellElement) colRepeatCELst.get(i);
                    // Cells starting below the page's last row belong to a later row band.
                    if (cellElement.getRow() > endRow) {
                        continue;
                    }
                        // Grid text is looked up with the stored indexes: sheet row and
                        // band-relative column.
                        Object value = cellElement.getValue();
                        String cellData = null;
                        int rowIdx = cellElement.getRow();
                        int colIdx = cellElement.getColumn();
                        if(gridDatas !=null && gridDatas.size() > rowIdx) {
                               List<String> rowDatas = gridDatas.get(rowIdx);
                               if(rowDatas.size() > colIdx) {
                                   cellData= rowDatas.get(colIdx);
                               }
                        }

            	          //将数字字符串格式化显示文本

            	          String displayValue = null;
            	          // Display text is worked out with the same type rules as for corner
            	          // cells.
            	          Format format =cellElement.getStyle().getFormat();
            	          String type =cellElement.getValueType();
            	          if(value instanceof Number || value instanceof String || value instanceof Date){
            		         if(format == null){
            	                String valueStr = Utils.objectToString(value);
                              if(value instanceof Date){
                                   if(type == null || type.equalsIgnoreCase(ValueType.DATE.name())){	//日期格式化
                            		       displayValue = bo.formatDate((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.DATETIME.name())){	//时间格式化
                            		       displayValue = bo.formatTimestamp((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.TIME.name())){
                            		       displayValue = bo.formatTime((Date)value,cellElement.getDataFormat());
                                      }
                              }else if(value instanceof Number) {
                                    if(type == null) {
                                     displayValue = valueStr;
                                   }else if(type.equalsIgnoreCase(ValueType.STRING.name())) {
                                     displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.INTEGER.name())) {
               	                     displayValue = bo.formatInteger((int)Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.DOUBLE.name())){
               	                     displayValue = bo.formatDouble(Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }
                              }else if(value instanceof Image || value instanceof UploadedImage){
                              }else if(! StringUtil.isNullOrEmpty(type)){
                                   displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                              }else{
                                   displayValue = valueStr;
                              }


            		     }

            	       }
            	       if(cellData!=null){
            	          displayValue = null;
            		      value= cellData;
            	       }

                  if (value instanceof FreeReportBaseBinding) {
                    cellElement.getStyle().setBackground(null);
                  }
                  if (value instanceof ParamBinding) {
                     ParamBinding bind = (ParamBinding) value;
                     boolean noTitle = false;
                     String paramValue = null;
                     String paramAlias = null;
                     for (Param param : reportBO.getParamList()) {
                        if (!param.getName().equals(bind.getId())) {
                           continue;
                        }
                        Parameter p = (Parameter) GaltaNorDAOFactory.
                                      getParameterDAO().load(param.getId());
                        if (p != null && p.getComponentDefine() != null) {
                           JSONObject obj = JSONObject.fromString(p.
                                   getComponentDefine());

                           if (obj.has("noTitle")) {
                              noTitle = obj.getBoolean("noTitle");
                           }
                        }
                        paramValue = param.getDisplayValue();
                        if (StringUtil.isNullOrEmpty(paramValue)) {
                           paramValue = String.valueOf(param.getValue());
                        }
                        paramAlias = param.getAlias();
                        break;
                     }
                     if (paramValue != null) {
                        if (!noTitle) {
                           paramValue = paramAlias + "：" + paramValue;
                        }
                        //替换参数值中的换行符
                        paramValue = Utils.replaceNewLineChar(paramValue);
                        value = paramValue;
                     };
                  } else if(value instanceof MetricBinding || value instanceof AttributeBinding
                               || value instanceof ExtendMetricBinding || value instanceof ExtendAttributeBinding)
	                              {
	                                 value = value.toString();

	                               }else if(value instanceof GaltaNorReportParameter){
	                              	 List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
                                            Report report = SheetIterator.this.report;
    	                              	 List<ClientReportView> viewList = new ArrayList<ClientReportView>();
                                            for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
                                                TableData obj = report.getTableData(it.next());
                                                if (obj instanceof GaltaNorReportData) {
                                                    GaltaNorReportData data = (GaltaNorReportData) obj;
                                                    if (data.getReportParameterList().size() > 0) {
                                                        viewList.add(data.report);
                                                    }
                                                }
                                            }
                                            for (ClientReportView view : viewList) {
                                                paramsList.addAll(view.getReportBean().getParams());
                                            }

                                            StringBuffer sBuf = new StringBuffer();
                                            for(ReportParameterBO param:paramsList){
                                                if(StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())){
                                                    JSONObject obj = JSONObject.fromString(param.getComponentDefine());


                                                    boolean noTitle = false;
                                                    if (obj.has("noTitle")) {
                                                     noTitle = obj.getBoolean("noTitle");
                                                    }
                                                    if(!noTitle){
                                                    sBuf.append(param.getName()+":"+param.getDisplayValue());
                                                    }else{
                                                    sBuf.append(param.getDisplayValue());
                                                    }
                                                    }
                                            }
                                           value = sBuf.toString();

    	                              }


                  // A cell starting within the page's rows is placed at its offset from startRow,
                  // with its height cut at the page's last row; for startRow 10, endRow 19 and a
                  // cell at row 12 spanning 10, y uses rows 10-11 and the height rows 12-19.
                  if (cellElement.getRow() >= startRow) {
                    try {
                      cellElement = (CellElement) cellElement.clone();
                    }
                    catch (CloneNotSupportedException ex) {
                    }
                        //dealwith pageNumber
                        value = dealWithPageNumber(cellElement, totalPageNumber,
                                                   pageNumber, value);
                         value =dealwithDisplayValue(cellElement,value,displayValue);
                    Rectangle2D paintRectangle = new
                        Rectangle2D.Double(
                            colRepeatWidthList.toRangeSum(0,
                                                          cellElement.getColumn()),
                            startPaintY +
                            rowHeightList.
                            getRangeValue(startRow,
                                          cellElement.getRow()),
                            colRepeatWidthList.toRangeSum(cellElement.
                        getColumn(),
                        cellElement.getColumn() +
                        cellElement.getColumnSpan()),
                            rowHeightList.getRangeValue(cellElement.
                        getRow(),
                        Math.min(cellElement.getRow() +
                                 cellElement.getRowSpan(),
                                 endRow + 1)));

                    Rectangle2D clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           paintRectangle.getWidth(),
                                           paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                        generateCellPaintElement(cellElement,
                        paintRectangle, clipRectangle, value);
                    cellPaintElement.setColumn(cellElement.getColumn());
                    // Grid row moves into page coordinates after the repeated header rows.
                    cellPaintElement.setRow(cellElement.getRow() - startRow +
                        extraRow);

                    reportPage.addPaintElement(cellPaintElement);

                  }
                  else if (cellElement.getRow() +
                         cellElement.getRowSpan() > startRow) {
                    // A cell starting above the page but reaching into it is drawn from the top of
                    // the body with the height of its visible rows; a cell at row 8 spanning 4 on
                    // a page starting at row 10 shows rows 10-11. Cells ending above the page
                    // match neither branch and are not drawn.
                    try {
                      cellElement = (CellElement) cellElement.clone();
                    }
                    catch (CloneNotSupportedException ex) {
                    }
                        //dealwith pageNumber
                        value = dealWithPageNumber(cellElement, totalPageNumber,
                                                   pageNumber, value);
                         value =dealwithDisplayValue(cellElement,value,displayValue);
                    Rectangle2D paintRectangle =
                        new Rectangle2D.Double(
                            colRepeatWidthList.toRangeSum(0,
                            cellElement.getColumn()),
                            startPaintY + 0.0,
                            colRepeatWidthList.toRangeSum(cellElement.
                        getColumn(),
                        cellElement.getColumn() +
                        cellElement.getColumnSpan()),
                            rowHeightList.getRangeValue(startRow,
                        Math.min(cellElement.getRow() +
                                 cellElement.getRowSpan(),
                                 endRow + 1)));

                    Rectangle2D clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           paintRectangle.getWidth(),
                                           paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                        generateCellPaintElement(cellElement,
                        paintRectangle, clipRectangle, value);
                    cellPaintElement.setColumn(cellElement.getColumn());
                    // Its grid row is the first body row after the repeats.
                    cellPaintElement.setRow(extraRow);

                    reportPage.addPaintElement(cellPaintElement);

                  }
                }
            }

            // deal rowRepeatElementCELst
            if (startRow > 0 && rowRepeatCELst != null) {

                // Repeated header rows are drawn only on pages after the first row band; their
                // cells keep sheet columns, so cells right of the page's last column are skipped.
                for (int i = 0, count = rowRepeatCELst.size(); i < count; i++) {
                    CellElement cellElement = (CellElement) rowRepeatCELst.get(i);
                    if (cellElement.getColumn() > endColumn) {
                        continue;
                    }
                        // Grid text is looked up with the stored indexes: band-relative row and
                        // sheet column.
                        Object value = cellElement.getValue();
                        String cellData = null;
                        int rowIdx = cellElement.getRow();
                        int colIdx = cellElement.getColumn();
                        if(gridDatas !=null && gridDatas.size() > rowIdx) {
                               List<String> rowDatas = gridDatas.get(rowIdx);
                               if(rowDatas.size() > colIdx) {
                                   cellData= rowDatas.get(colIdx);
                               }
                        }

            	          //将数字字符串格式化显示文本

            	          String displayValue = null;
            	          // Display text follows the same type rules as the passes above.
            	          Format format =cellElement.getStyle().getFormat();
            	          String type =cellElement.getValueType();
            	          if(value instanceof Number || value instanceof String || value instanceof Date){
            		         if(format == null){
            	                String valueStr = Utils.objectToString(value);
                              if(value instanceof Date){
                                   if(type == null || type.equalsIgnoreCase(ValueType.DATE.name())){	//日期格式化
                            		       displayValue = bo.formatDate((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.DATETIME.name())){	//时间格式化
                            		       displayValue = bo.formatTimestamp((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.TIME.name())){
                            		       displayValue = bo.formatTime((Date)value,cellElement.getDataFormat());
                                      }
                              }else if(value instanceof Number) {
                                   if(type == null) {
                                     displayValue = valueStr;
                                   }else if(type.equalsIgnoreCase(ValueType.STRING.name())) {
                                     displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.INTEGER.name())) {
               	                     displayValue = bo.formatInteger((int)Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.DOUBLE.name())){
               	                     displayValue = bo.formatDouble(Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }
                              }else if(value instanceof Image || value instanceof UploadedImage){
                              }else if(! StringUtil.isNullOrEmpty(type)){
                                   displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                              }else{
                                   displayValue = valueStr;
                              }


            		     }

            	       }
            	       if(cellData!=null){
            	          displayValue = null;
            		      value= cellData;
            	       }

                  if (value instanceof FreeReportBaseBinding) {
                    cellElement.getStyle().setBackground(null);
                  }

                  if (value instanceof ParamBinding) {
                     ParamBinding bind = (ParamBinding) value;
                     boolean noTitle = false;
                     String paramValue = null;
                     String paramAlias = null;
                     for (Param param : reportBO.getParamList()) {
                        if (!param.getName().equals(bind.getId())) {
                           continue;
                        }
                        Parameter p = (Parameter) GaltaNorDAOFactory.
                                      getParameterDAO().load(param.getId());
                        if (p != null && p.getComponentDefine() != null) {
                           JSONObject obj = JSONObject.fromString(p.
                                   getComponentDefine());

                           if (obj.has("noTitle")) {
                              noTitle = obj.getBoolean("noTitle");
                           }
                        }
                        paramValue = param.getDisplayValue();
                        if (StringUtil.isNullOrEmpty(paramValue)) {
                           paramValue = String.valueOf(param.getValue());
                        }
                        paramAlias = param.getAlias();
                        break;
                     }
                     if (paramValue != null) {
                        if (!noTitle) {
                           paramValue = paramAlias + "：" + paramValue;
                        }
                        //替换参数值中的换行符
                        paramValue = Utils.replaceNewLineChar(paramValue);
                        value = paramValue;
                     };
                  } else if(value instanceof MetricBinding || value instanceof AttributeBinding
                               || value instanceof ExtendMetricBinding || value instanceof ExtendAttributeBinding)
	                              {
	                                 value = value.toString();

	                               }else if(value instanceof GaltaNorReportParameter){
	                              	 List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
                                            Report report = SheetIterator.this.report;
    	                              	 List<ClientReportView> viewList = new ArrayList<ClientReportView>();
                                            for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
                                                TableData obj = report.getTableData(it.next());
                                                if (obj instanceof GaltaNorReportData) {
                                                    GaltaNorReportData data = (GaltaNorReportData) obj;
                                                    if (data.getReportParameterList().size() > 0) {
                                                        viewList.add(data.report);
                                                    }
                                                }
                                            }
                                            for (ClientReportView view : viewList) {
                                                paramsList.addAll(view.getReportBean().getParams());
                                            }

                                            StringBuffer sBuf = new StringBuffer();
                                            for(ReportParameterBO param:paramsList){
                                                if(StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())){
                                                    JSONObject obj = JSONObject.fromString(param.getComponentDefine());


                                                    boolean noTitle = false;
                                                    if (obj.has("noTitle")) {
                                                     noTitle = obj.getBoolean("noTitle");
                                                    }
                                                    if(!noTitle){
                                                    sBuf.append(param.getName()+":"+param.getDisplayValue());
                                                    }else{
                                                    sBuf.append(param.getDisplayValue());
                                                    }
                                                    }
                                            }
                                           value = sBuf.toString();

    	                              }


                  // A cell starting within the page's columns is placed at startPaintX plus the
                  // widths from startColumn to its column, with its width cut at the page's last
                  // column; its vertical place comes from the repeat heights alone.
                  if (cellElement.getColumn() >= startColumn  ) {
                    try {
                      cellElement = (CellElement) cellElement.clone();
                    }
                    catch (CloneNotSupportedException ex) {
                    }
                        //dealwith pageNumber
                        value = dealWithPageNumber(cellElement, totalPageNumber,
                                                   pageNumber, value);
                         value =dealwithDisplayValue(cellElement,value,displayValue);
                    Rectangle2D paintRectangle = new
                        Rectangle2D.Double(
                            startPaintX +
                            columnWidthList.getRangeValue(startColumn,
                        cellElement.getColumn()),
                            rowRepeatHeightList.toRangeSum(0,
                        cellElement.getRow()),
                            columnWidthList.getRangeValue(cellElement.
                        getColumn(),
                        Math.min(cellElement.getColumn() +
                                 cellElement.getColumnSpan(), endColumn + 1)),
                            rowRepeatHeightList.toRangeSum(cellElement.
                        getRow(),
                        cellElement.getRow() +
                        cellElement.getRowSpan()));

                    Rectangle2D clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           paintRectangle.getWidth(),
                                           paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                        generateCellPaintElement(cellElement,
                        paintRectangle, clipRectangle, value);
                    // Grid column shifts past any repeated columns on this page.
                    cellPaintElement.setColumn(cellElement.getColumn() -
                        startColumn + extraColumn);
                    cellPaintElement.setRow(cellElement.getRow());

                    reportPage.addPaintElement(cellPaintElement);

                  }
                  else if (cellElement.getColumn() +
                         cellElement.getColumnSpan() > startColumn) {
                    // A cell starting left of the page that spans into it is drawn from the body's
                    // left edge with the width of its visible columns; cells ending left of the
                    // page are not drawn.
                    try {
                      cellElement = (CellElement) cellElement.clone();
                    }
                    catch (CloneNotSupportedException ex) {
                    }
                    //dealwithPageNumber
                    value = dealWithPageNumber(cellElement, totalPageNumber,
                                               pageNumber, value);
                    value =dealwithDisplayValue(cellElement,value,displayValue);
                    Rectangle2D paintRectangle =
                        new Rectangle2D.Double(
                            startPaintX,
                            rowRepeatHeightList.toRangeSum(0,
                            cellElement.getRow()),
                            columnWidthList.getRangeValue(startColumn,
                        Math.min(cellElement.getColumn() +
                                 cellElement.getColumnSpan(),
                                     endColumn + 1)),
                            rowRepeatHeightList.toRangeSum(cellElement.
                        getRow(),
                        cellElement.getRow() +
                        cellElement.getRowSpan()));

                    Rectangle2D clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           paintRectangle.getWidth(),
                                           paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                        generateCellPaintElement(cellElement,
                        paintRectangle, clipRectangle, value);
                    cellPaintElement.setColumn(extraColumn);
                    cellPaintElement.setRow(cellElement.getRow());

                    reportPage.addPaintElement(cellPaintElement);
                  }
                }
            }

            // deal rowRepeatFooterCELst
            if (pageRowIndexList.get(pageRowIndexList.size() - 1) != endRow + 1 &&
                rowRepeatFooterCELst != null) {

                // Footer rows are drawn on every page whose row band is not the last: with row
                // boundaries [0,20,35], a page on rows 0-19 has endRow+1 = 20, not 35, so it gets
                // the footer, and a page on rows 20-34 does not.
                for (int i = 0, count = rowRepeatFooterCELst.size(); i < count;
                             i++) {
                    CellElement cellElement = (CellElement) rowRepeatFooterCELst.get(i);
                    // Footer cells keep sheet columns, so those right of the page are skipped.
                    if (cellElement.getColumn() > endColumn) {
                        continue;
                    }
                        // Grid text is looked up with the footer-relative row and the sheet
                        // column.
                        Object value = cellElement.getValue();
                        String cellData = null;
                        int rowIdx = cellElement.getRow();
                        int colIdx = cellElement.getColumn();
                        if(gridDatas !=null && gridDatas.size() > rowIdx) {
                               List<String> rowDatas = gridDatas.get(rowIdx);
                               if(rowDatas.size() > colIdx) {
                                   cellData= rowDatas.get(colIdx);
                               }
                        }

            	          //将数字字符串格式化显示文本

            	          String displayValue = null;
            	          Format format =cellElement.getStyle().getFormat();
            	          String type =cellElement.getValueType();
            	          if(value instanceof Number || value instanceof String || value instanceof Date){
            		         if(format == null){
            	                String valueStr = Utils.objectToString(value);
                              if(value instanceof Date){
                                   if(type == null || type.equalsIgnoreCase(ValueType.DATE.name())){	//日期格式化
                            		       displayValue = bo.formatDate((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.DATETIME.name())){	//时间格式化
                            		       displayValue = bo.formatTimestamp((Date)value,cellElement.getDataFormat());
                            	         }else if(type.equalsIgnoreCase(ValueType.TIME.name())){
                            		       displayValue = bo.formatTime((Date)value,cellElement.getDataFormat());
                                      }
                              }else if(value instanceof Number) {
                                   if(type == null) {
                                     displayValue = valueStr;
                                   }else if(type.equalsIgnoreCase(ValueType.STRING.name())) {
                                     displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.INTEGER.name())) {
               	                     displayValue = bo.formatInteger((int)Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }else if(type.equalsIgnoreCase(ValueType.DOUBLE.name())){
               	                     displayValue = bo.formatDouble(Double.parseDouble(valueStr),cellElement.getDataFormat());
                                   }
                              }else if(value instanceof Image || value instanceof UploadedImage){
                              }else if(! StringUtil.isNullOrEmpty(type)){
                                   displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                              }else{
                                   displayValue = valueStr;
                              }


            		     }

            	       }
            	       if(cellData!=null){
            	          displayValue = null;
            		      value= cellData;
            	       }

                  if (value instanceof FreeReportBaseBinding) {
                    cellElement.getStyle().setBackground(null);
                  }

                  if (value instanceof ParamBinding) {
                     ParamBinding bind = (ParamBinding) value;
                     boolean noTitle = false;
                     String paramValue = null;
                     String paramAlias = null;
                     for (Param param : reportBO.getParamList()) {
                        if (!param.getName().equals(bind.getId())) {
                           continue;
                        }
                        Parameter p = (Parameter) GaltaNorDAOFactory.
                                      getParameterDAO().load(param.getId());
                        if (p != null && p.getComponentDefine() != null) {
                           JSONObject obj = JSONObject.fromString(p.
                                   getComponentDefine());

                           if (obj.has("noTitle")) {
                              noTitle = obj.getBoolean("noTitle");
                           }
                        }
                        paramValue = param.getDisplayValue();
                        if (StringUtil.isNullOrEmpty(paramValue)) {
                           paramValue = String.valueOf(param.getValue());
                        }
                        paramAlias = param.getAlias();
                        break;
                     }
                     if (paramValue != null) {
                        if (!noTitle) {
                           paramValue = paramAlias + "：" + paramValue;
                        }
                        //替换参数值中的换行符
                        paramValue = Utils.replaceNewLineChar(paramValue);
                        value = paramValue;
                     };
                  } else if(value instanceof MetricBinding || value instanceof AttributeBinding
                               || value instanceof ExtendMetricBinding || value instanceof ExtendAttributeBinding)
	                              {
	                                 value = value.toString();

	                               }else if(value instanceof GaltaNorReportParameter){
	                              	 List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
                                            Report report = SheetIterator.this.report;
    	                              	 List<ClientReportView> viewList = new ArrayList<ClientReportView>();
                                            for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
                                                TableData obj = report.getTableData(it.next());
                                                if (obj instanceof GaltaNorReportData) {
                                                    GaltaNorReportData data = (GaltaNorReportData) obj;
                                                    if (data.getReportParameterList().size() > 0) {
                                                        viewList.add(data.report);
                                                    }
                                                }
                                            }
                                            for (ClientReportView view : viewList) {
                                                paramsList.addAll(view.getReportBean().getParams());
                                            }

                                            StringBuffer sBuf = new StringBuffer();
                                            for(ReportParameterBO param:paramsList){
                                                if(StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())){
                                                    JSONObject obj = JSONObject.fromString(param.getComponentDefine());


                                                    boolean noTitle = false;
                                                    if (obj.has("noTitle")) {
                                                     noTitle = obj.getBoolean("noTitle");
                                                    }
                                                    if(!noTitle){
                                                    sBuf.append(param.getName()+":"+param.getDisplayValue());
                                                    }else{
                                                    sBuf.append(param.getDisplayValue());
                                                    }
                                                    }
                                            }
                                           value = sBuf.toString();

    	                              }

                  // Repeat column range of the sheet; for other report types both stay -1, so no
                  // cell with a non-negative column counts as inside it.
                  int repeatStartCol = -1, repeatEndCol = -1;
                  if (report instanceof WorkSheet) {
                     repeatStartCol = ( (WorkSheet) report).getStartRepeatColumn();
                     repeatEndCol = ( (WorkSheet) report).getEndRepeatColumn();
                  }
                  else if (report instanceof ExWorkSheet) {
                     repeatStartCol = ( (ExWorkSheet) report).oWorkSheet.
                                      getStartRepeatColumn();
                     repeatEndCol = ( (ExWorkSheet) report).oWorkSheet.
                                    getEndRepeatColumn();
                  }

                  // Footer cells inside the repeated columns are drawn in the repeated-column
                  // strip instead of by page column.
                  boolean inRepeat = (cellElement.getColumn() >= repeatStartCol && cellElement.getColumn() <= repeatEndCol);

                  // A footer cell left of the page and outside the repeat columns is drawn only
                  // when it spans into the page, from the body's left edge with the width of its
                  // visible columns.
                  if (cellElement.getColumn() < startColumn && !inRepeat) {
                    if (cellElement.getColumn() +
                         cellElement.getColumnSpan() > startColumn) {
                      try {
                        cellElement = (CellElement) cellElement.clone();
                      }
                      catch (CloneNotSupportedException ex) {
                      }
                        //dealwithPageNumber
                        value = dealWithPageNumber(cellElement, totalPageNumber,
                                                   pageNumber, value);
                         value =dealwithDisplayValue(cellElement,value,displayValue);
                      Rectangle2D paintRectangle =
                          new Rectangle2D.Double(
                              startPaintX,
                              rowRepeatFooterHeightList.toRangeSum(0,
                              cellElement.getRow()),
                              columnWidthList.getRangeValue(startColumn,
                      Math.min(cellElement.getColumn() +
                               cellElement.getColumnSpan(),
                               endColumn + 1)),
                              rowRepeatFooterHeightList.toRangeSum(
                              cellElement.getRow(),
                              cellElement.getRow() +
                              cellElement.getRowSpan()));

                      Rectangle2D clipRectangle = new
                          Rectangle2D.Double(0, 0,
                                             paintRectangle.getWidth(),
                                             paintRectangle.getHeight());

                      CellPaintElement cellPaintElement = ReportHelper.
                          generateCellPaintElement(cellElement,
                          paintRectangle, clipRectangle, value);
                      cellPaintElement.setColumn(0);
                      cellPaintElement.setRow(cellElement.getRow());

                      reportPage.addPaintElement(cellPaintElement);
                    }
                  }
                  else {
                    // All other footer cells are cloned and drawn below the body rows.
                    try {
                      cellElement = (CellElement) cellElement.clone();
                    }
                    catch (CloneNotSupportedException ex) {
                    }
                    //dealwithPageNumber
                    value = dealWithPageNumber(cellElement, totalPageNumber,
                                               pageNumber, value);
                    value =dealwithDisplayValue(cellElement,value,displayValue);

                    Rectangle2D paintRectangle;
                    // 重复脚注区中的单元格 如果 跨重复表头列会存在 startColumn>0
                    if(inRepeat) {
                        // For a cell in the repeat columns, x comes from the repeat widths, and y
                        // is startPaintY plus the body rows' total height plus the footer rows
                        // before the cell; startPaintY 30, body height 500 and footer heights
                        // [20,20] put a cell at footer row 1 at y 550.
                        paintRectangle = new
                                Rectangle2D.Double(
                                        colRepeatWidthList.toRangeSum(0,
                                                cellElement.getColumn()),
                                        startPaintY +
                                        rowHeightList.
                                                getRangeValue(startRow,
                                                        endRow + 1) + rowRepeatFooterHeightList.toRangeSum(0,
                                        cellElement.getRow()),
                                        colRepeatWidthList.toRangeSum(cellElement.
                                                getColumn(),
                                                cellElement.getColumn() +
                                                cellElement.getColumnSpan()),
                                        rowRepeatFooterHeightList.toRangeSum(cellElement.
                                                getRow(),
                                                cellElement.getRow() +
                                                cellElement.getRowSpan()));
                    }else{
                        // Other footer cells take x and width from the page's columns, with width
                        // cut at the page's last column, and the same y rule.
                        paintRectangle = new
                                Rectangle2D.Double(
                                        startPaintX +
                                        columnWidthList.getRangeValue(startColumn,
                                        cellElement.getColumn()),
                                        startPaintY +
                                        rowHeightList.
                                        getRangeValue(startRow,
                                                endRow + 1) + rowRepeatFooterHeightList.toRangeSum(0,
                                        cellElement.getRow()),
                                        columnWidthList.getRangeValue(cellElement.
                                                getColumn(),
                                                Math.min(cellElement.getColumn() +
                                                        cellElement.getColumnSpan(),
                                                        endColumn + 1)),
                                        rowRepeatFooterHeightList.toRangeSum(cellElement.
                                                getRow(),
                                                cellElement.getRow() +
                                                cellElement.getRowSpan()));
                    }

                    Rectangle2D clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           paintRectangle.getWidth(),
                                           paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                        generateCellPaintElement(cellElement,
                        paintRectangle, clipRectangle, value);
                    if(inRepeat){
                        // Grid column is counted from the sheet's repeat start column.
                        cellPaintElement.setColumn(cellElement.getColumn() - repeatStartCol);
                        cellPaintElement.setRow(cellElement.getRow());
                    }else {
                        cellPaintElement.setColumn(cellElement.getColumn() -
                                startColumn + extraColumn);
                        cellPaintElement.setRow(cellElement.getRow());
                    }
                    reportPage.addPaintElement(cellPaintElement);

                  }
                }
            }

            // Body cells, visited in the order sorted by run.
            int count = cellElementArray.length;
            for (int ci = 0; ci < count; ci++) {
                CellElement cellElement = cellElementArray[ci];
                Object value = cellElement.getValue();
                String cellData = null;
                int rowIdx = cellElement.getRow();
                int colIdx = cellElement.getColumn();
                if(gridDatas !=null && gridDatas.size() > rowIdx) {
                       List<String> rowDatas = gridDatas.get(rowIdx);
                       if(rowDatas.size() > colIdx) {
                           cellData= rowDatas.get(colIdx);
                       }
                }

    	          //将数字字符串格式化显示文本

    	          String displayValue = null;
    	          Format format = cellElement.getStyle().getFormat();
    	          String type = cellElement.getValueType();
                // Here template text is checked first and skips display formatting entirely,
                // giving the same outcome as the passes above, where formatting is computed and
                // then dropped.
                if(cellData!=null){
                    value= cellData;
                }else if(value instanceof Number || value instanceof String || value instanceof Date){
    		         if(format == null){
    	                String valueStr = Utils.objectToString(value);
                      if(value instanceof Date){
                           if(type == null || type.equalsIgnoreCase(ValueType.DATE.name())){	//日期格式化
                    		       displayValue = bo.formatDate((Date)value,cellElement.getDataFormat());
                    	         }else if(type.equalsIgnoreCase(ValueType.DATETIME.name())){	//时间格式化
                    		       displayValue = bo.formatTimestamp((Date)value,cellElement.getDataFormat());
                    	         }else if(type.equalsIgnoreCase(ValueType.TIME.name())){
                    		       displayValue = bo.formatTime((Date)value,cellElement.getDataFormat());
                              }
                      }else if(value instanceof Number) {
                           if(type == null) {
                             displayValue = valueStr;
                           }else if(type.equalsIgnoreCase(ValueType.STRING.name())){
                             displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                           }else if(type.equalsIgnoreCase(ValueType.INTEGER.name())){
       	                     displayValue = bo.formatInteger((int)Double.parseDouble(valueStr),cellElement.getDataFormat());
                           }else if(type.equalsIgnoreCase(ValueType.DOUBLE.name())){
       	                     displayValue = bo.formatDouble(Double.parseDouble(valueStr),cellElement.getDataFormat());
                           }
                      }else if(value instanceof Image || value instanceof UploadedImage){
                      }else if(! StringUtil.isNullOrEmpty(type)){
                           displayValue = bo.formatString(valueStr,cellElement.getDataFormat());
                      }else{
                           displayValue = valueStr;
                      }


    		     }

    	       }
                if (value instanceof ParamBinding) {
                    ParamBinding bind = (ParamBinding) value;
                    boolean noTitle = false;
                    String paramValue = null;
                    String paramAlias = null;
                    for(Param param : reportBO.getParamList()) {
                          if(!param.getName().equals(bind.getId())) {
                              continue;
                          }
                          Parameter p = (Parameter) GaltaNorDAOFactory.
                          getParameterDAO().load(param.getId());
                          if (p != null && p.getComponentDefine() != null) {
                            JSONObject obj = JSONObject.fromString(p.getComponentDefine());
                            if (obj.has("noTitle")) {
                              noTitle = obj.getBoolean("noTitle");
                            }
                          }
                        paramValue = param.getDisplayValue();
                          if(StringUtil.isNullOrEmpty(paramValue)) {
                              paramValue = String.valueOf(param.getValue());
                          }
                        // The alias comes from the stored parameter definition when one was
                        // loaded, falling back to the parameter's own alias.
                        paramAlias = p != null ? p.getAlias() : param.getAlias();
                          break;
                    }
                    if(paramValue != null) {
                          if (!noTitle) {
                        		paramValue = paramAlias + "：" + paramValue;
                        	}
                          //替换参数值中的换行符
                          paramValue = Utils.replaceNewLineChar(paramValue);
                        value = paramValue;
                    };
                }else if(value instanceof MetricBinding || value instanceof AttributeBinding
                         || value instanceof ExtendMetricBinding || value instanceof ExtendAttributeBinding)
                          {
                             value = value.toString();

                           }else if(value instanceof GaltaNorReportParameter){
                              	 List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
                                    Report report = SheetIterator.this.report;
    	                              	 List<ClientReportView> viewList = new ArrayList<ClientReportView>();
                                    for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
                                        TableData obj = report.getTableData(it.next());
                                        if (obj instanceof GaltaNorReportData) {
                                            GaltaNorReportData data = (GaltaNorReportData) obj;
                                            if (data.getReportParameterList().size() > 0) {
                                                viewList.add(data.report);
                                            }
                                        }
                                    }
                                    for (ClientReportView view : viewList) {
                                        paramsList.addAll(view.getReportBean().getParams());
                                    }

                                    StringBuffer sBuf = new StringBuffer();
                                    for(ReportParameterBO param:paramsList){
                                        if(StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())){
                                            JSONObject obj = JSONObject.fromString(param.getComponentDefine());


                                            boolean noTitle = false;
                                            if (obj.has("noTitle")) {
                                             noTitle = obj.getBoolean("noTitle");
                                            }
                                            if(!noTitle){
                                            // This pass labels report-parameter values with the
                                            // parameter alias rather than its name.
                                            sBuf.append(param.getAlias()+":"+param.getDisplayValue());
                                            }else{
                                            sBuf.append(param.getDisplayValue());
                                            }
                                            }
                                    }
                                   value = sBuf.toString();

                              }

                //主要针对跨列打印
                if ( (pageOrder == 0 &&
                      cellElement.getColumn() > endColumn) || (pageOrder == 1 &&
                      cellElement.getRow() > endRow)) {
                  // The sort in run orders cells by column for page order 0 and by row otherwise,
                  // so the first cell starting past the page's last column or row ends the loop,
                  // as no later cell can start on this page.
                  break;
                }

                // Cell footprint in grid units, compared with the page's body rectangle.
                Rectangle elementRectangle = new Rectangle(cellElement.
                        getColumn(), cellElement.getRow(),
                        cellElement.getColumnSpan(),
                        cellElement.getRowSpan());

                // A cell wholly inside the body is painted at its offset from the page's first
                // column and row plus the repeat shift, without clipping.
                if (pageRectangle.contains(elementRectangle)) {
                //dealwithPageNumber
                value = dealWithPageNumber(cellElement, totalPageNumber,
                                           pageNumber, value);
                 value =dealwithDisplayValue(cellElement,value,displayValue);
                    Rectangle2D paintRectangle = new
                            Rectangle2D.Double(startPaintX +
                            columnWidthList.
                            getRangeValue(startColumn,
                                          cellElement.getColumn()),
                            startPaintY +
                            rowHeightList.getRangeValue(startRow,
                            cellElement.getRow()),
                            columnWidthList.getRangeValue(cellElement.
                            getColumn(),
                            cellElement.getColumn() +
                            cellElement.getColumnSpan()),
                            rowHeightList.getRangeValue(cellElement.getRow(),
                            cellElement.getRow() +
                            cellElement.getRowSpan()));

                    Rectangle2D clipRectangle = new
                            Rectangle2D.Double(0, 0,
                                               paintRectangle.getWidth(),
                                               paintRectangle.getHeight());

                    CellPaintElement cellPaintElement = ReportHelper.
                            generateCellPaintElement(cellElement,
                            paintRectangle, clipRectangle, value);
                    // Grid position relative to the page, after any repeated columns and rows.
                    cellPaintElement.setColumn(cellElement.getColumn() -
                                               startColumn + extraColumn);
                    cellPaintElement.setRow(cellElement.getRow() - startRow +
                                            extraRow);

                    reportPage.addPaintElement(cellPaintElement);

                } else if (pageRectangle.intersects(elementRectangle)) {
                	// A cell that crosses the body edge, such as a merged cell spanning two column
                	// bands, is cloned and cut to the part inside this page.
                	try {
                    cellElement = (CellElement) cellElement.clone();
                  } catch (CloneNotSupportedException ex) {
                  }
                value = dealWithPageNumber(cellElement, totalPageNumber, pageNumber, value);
                value = dealwithDisplayValue(cellElement, value, displayValue);

                  Rectangle sectRectangle = pageRectangle.intersection(
                          elementRectangle);
                  Rectangle2D clipRectangle = null;
                  Rectangle2D paintRectangle = null;

                  // For an ordinary cell the paint rectangle keeps the full cell size, positioned
                  // from the page's first column and row, and the clip rectangle, in the cell's
                  // own coordinates, skips the widths and heights of the columns and rows before
                  // the page; a cell at column 3 spanning 3 on a page starting at column 4 has
                  // column 3's width clipped away.
                  if (!cellElement.isRepeat()) {
                    double clipX = 0;
                    if (pageRectangle.x > elementRectangle.x) {
                      clipX = columnWidthList.getRangeValue(elementRectangle.x,
                          pageRectangle.x);
                    }
                    double clipWidth =
                        columnWidthList.getRangeValue(sectRectangle.x,
                        sectRectangle.x + sectRectangle.width);

                    double clipY = 0;
                    if (pageRectangle.y > elementRectangle.y) {
                      clipY = rowHeightList.
                          getRangeValue(elementRectangle.y,
                                        pageRectangle.y);
                    }
                    double clipHeight = rowHeightList.getRangeValue(sectRectangle.
                        y, sectRectangle.y + sectRectangle.height);

                    clipRectangle = new Rectangle2D.Double(clipX, clipY,
                        clipWidth,
                        clipHeight);
                    paintRectangle = new
                        Rectangle2D.Double(
                            startPaintX +
                            columnWidthList.getRangeValue(startColumn,
                        cellElement.getColumn()),
                            startPaintY +
                            rowHeightList.getRangeValue(startRow,
                        cellElement.getRow()),
                            columnWidthList.getRangeValue(cellElement.
                        getColumn(),
                        cellElement.getColumn() +
                        cellElement.getColumnSpan()),
                            rowHeightList.getRangeValue(cellElement.
                        getRow(),
                        cellElement.getRow() +
                        cellElement.getRowSpan()));

                  }
                  else {

                    // A repeat-flagged cell is instead painted at the size of its visible part
                    // only, with a clip starting at 0, so its content is laid out again inside
                    // that part; it is offset only when it starts after the page's first column or
                    // row.
                    clipRectangle = new
                        Rectangle2D.Double(0, 0,
                                           columnWidthList.getRangeValue(
                        sectRectangle.x,
                        sectRectangle.x + sectRectangle.width),
                                           rowHeightList.getRangeValue(
                        sectRectangle.y,
                        sectRectangle.y + sectRectangle.height));
                    double paintX = 0;

                    if (pageRectangle.x < elementRectangle.x) {
                      paintX = columnWidthList.getRangeValue(pageRectangle.x,
                          elementRectangle.x);
                    }

                    double paintY = 0;

                    if (pageRectangle.y < elementRectangle.y) {
                      paintY = rowHeightList.getRangeValue(pageRectangle.y,
                          elementRectangle.y);
                    }

                    paintRectangle = new
                        Rectangle2D.Double(startPaintX + paintX,
                                           startPaintY + paintY,
                                           columnWidthList.getRangeValue(
                        sectRectangle.x,
                        sectRectangle.x + sectRectangle.width),
                                           rowHeightList.getRangeValue(
                        sectRectangle.y,
                        sectRectangle.y + sectRectangle.height));
                  }

                  CellPaintElement cellPaintElement = ReportHelper.
                      generateCellPaintElement(cellElement,
                      paintRectangle, clipRectangle, value);
                  // Spans and position describe only the visible part, in page grid units.
                  cellPaintElement.setColumnSpan(sectRectangle.width);
                  cellPaintElement.setRowSpan(sectRectangle.height);

                  cellPaintElement.setColumn(sectRectangle.x - startColumn +
                                             extraColumn);
                  cellPaintElement.setRow(sectRectangle.y - startRow +
                                          extraRow);

                  reportPage.addPaintElement(cellPaintElement);
                }
            }

            // Float elements are placed by their anchor cell plus left and top distance, at their
            // own size.
            for (int i = 0; i < floatElementExecuteHelperList.size(); i++) {
                FloatElementExecuteHelper floatElementExecuteHelper =
                        (FloatElementExecuteHelper)
                        floatElementExecuteHelperList.
                        get(i);
                FloatElement fe = floatElementExecuteHelper.getFloatElement();
                // Footprint in grid units from the anchor to the helper's end column and row.
                Rectangle floatElementRectangle = new Rectangle(fe.getColumn(),
                        fe.getRow(),
                        floatElementExecuteHelper.getEndColumn() -
                        fe.getColumn(),
                        floatElementExecuteHelper.getEndRow() - fe.getRow());

                if (pageRectangle.contains(floatElementRectangle)) {
                    // Paint position is the anchor cell's offset from the page's first column and
                    // row, plus the repeat shift and the element's distances.
                    Rectangle2D paintRectangle = new Rectangle2D.Double(startPaintX +
                            columnWidthList.getRangeValue(startColumn,
                            fe.getColumn()) + fe.getLeftDistance(), startPaintY +
                            rowHeightList.getRangeValue(startRow,
                            fe.getRow()) + fe.getTopDistance(),
                            fe.getSize().getWidth(),
                            fe.getSize().getHeight());
                    // An element anchored at column 0 or row 0 with a negative paint position has
                    // the part before the page edge clipped away; x -10 gives clip x 10 and a clip
                    // width of the element width minus 10. Other contained elements are drawn
                    // unclipped.
                    if ((fe.getColumn() == 0 && paintRectangle.getX() < 0)
                            || (fe.getRow() == 0 && paintRectangle.getY() <
                                0)) {
                        double clipX =
                                (fe.getColumn() == 0 && paintRectangle.getX() < 0) ?
                                Math.abs(paintRectangle.getX()) :
                                0;
                        double clipWidth =
                                (fe.getColumn() == 0 && paintRectangle.getX() < 0) ?
                                fe.getSize().getWidth() -
                                Math.abs(paintRectangle.getX()) :
                                fe.getSize().getWidth();
                        double clipY = (fe.getRow() == 0 && paintRectangle.getY() < 0) ?
                                       Math.abs(paintRectangle.getY()) : 0;
                        double clipHeight = (fe.getRow() == 0 && paintRectangle.getY() < 0) ?
                                            fe.getSize().getHeight() -
                                            Math.abs(paintRectangle.getY()) :
                                            fe.getSize().getHeight();
                        Rectangle2D clipRectangle = new Rectangle2D.Double(clipX,
                                clipY,
                                clipWidth, clipHeight);
                        reportPage.addPaintElement(ReportHelper.
                                generateFloatPaintElement(fe,
                                paintRectangle, clipRectangle));
                    }
                    else {
                        reportPage.addPaintElement(ReportHelper.
                                generateFloatPaintElement(fe, paintRectangle,
                                null));
                    }

                } else if (pageRectangle.intersects(floatElementRectangle)) {
                    // An element crossing the body edge is drawn at full size from its anchor and
                    // clipped to the visible part.
                    Rectangle sectRectangle = pageRectangle.intersection(
                            floatElementRectangle);
                    Rectangle2D paintRectangle = new Rectangle2D.Double(startPaintX +
                            columnWidthList.getRangeValue(startColumn,
                            fe.getColumn()) + fe.getLeftDistance(), startPaintY +
                            rowHeightList.getRangeValue(startRow,
                            fe.getRow()) + fe.getTopDistance(),
                            fe.getSize().getWidth(),
                            fe.getSize().getHeight());
                    double clipX = 0;
                    // When the paint x is negative, clip x is the width from the earlier of page
                    // start and anchor to the visible start, less the left distance.
                    if (paintRectangle.getX() <
                        0) {

                        clipX = columnWidthList.getRangeValue(Math.min(pageRectangle.x,
                        floatElementRectangle.x), sectRectangle.x) -
                                fe.getLeftDistance();
                    }
                    double clipY = 0;
                    if (paintRectangle.getY() < 0) {

                        clipY = rowHeightList.getRangeValue(Math.min(pageRectangle.y,
                        floatElementRectangle.y), sectRectangle.y) -
                                fe.getTopDistance();

                    }

                    double clipWidth = 0;
                    // Clip width is the full width when all of the element's columns are visible,
                    // what remains after the hidden columns when the paint x is negative, and
                    // otherwise the visible columns' width less the left distance.
                    if (sectRectangle.getWidth() ==
                        floatElementRectangle.getWidth()) {
                        clipWidth = paintRectangle.getWidth();
                    }
                    else if (paintRectangle.getX() < 0) {
                        clipWidth = fe.getSize().getWidth() -
                                    (columnWidthList.getRangeValue(fe.getColumn(),
                                                                   sectRectangle.
                                x) - fe.getLeftDistance());
                    }
                    else {

                        clipWidth = columnWidthList.getRangeValue(sectRectangle.x,
                                                                  sectRectangle
                                                                  .x +
                                                                  sectRectangle.
                                                                  width) -
                                    fe.getLeftDistance();
                    }

                    // Clip height follows the same three cases with rows and the top distance.
                    double clipHeight = 0;
                    if (sectRectangle.getHeight() ==
                        floatElementRectangle.getHeight()) {
                        clipHeight = paintRectangle.getHeight();
                    }
                    else if (paintRectangle.getY() < 0) {

                        clipHeight = fe.getSize().getHeight() -
                                     (rowHeightList.getRangeValue(fe.getRow(),
                                                                  sectRectangle.y) -
                                      fe.getTopDistance());
                    }

                    else {
                        clipHeight = rowHeightList.getRangeValue(sectRectangle.y,
                                sectRectangle.y + sectRectangle.height) -
                                     fe.getTopDistance();
                    }

                    Rectangle2D clipRectangle = new Rectangle2D.Double(clipX,
                            clipY, clipWidth, clipHeight);
                    reportPage.addPaintElement(ReportHelper.
                            generateFloatPaintElement(fe, paintRectangle,
                            clipRectangle));
                }
            }

            //页面头/注
            //还有最后参数-->页面编号
            //这里默认按照打印设置的页头/注高度打印
            ReportHF header = ReportUtils.getReportHF(report, pageNumber, isLastPage,
                    true);
            // Header and footer are chosen by page number and by whether this is the last page;
            // the boolean argument picks header (true) or footer (false).
            ReportHF footer = ReportUtils.getReportHF(report, pageNumber, isLastPage,
                    false);

            // Header and footer are as wide as the printable width, computed from the paper width
            // set at the start of run.
            Margin margin = reportSettings.getMargin();
            double paperPaintWidth = (paperWidth - margin.getLeft() -
                    margin.getRight()) * reportSettings.getResolution();
            //页面头/脚注打印段落的宽度
            ReportHFPaintable headerPaintable = new ReportHFPaintable(header,
                paperPaintWidth,
                reportSettings.getHeaderHeight() * reportSettings.getResolution(),
                pageNumber, new ObjectInteger(pageCount));
            //注意，顺序容易错乱！！！
            reportPage.setHeaderPaintable(headerPaintable);
            //页面头/脚注打印段落的宽度
            ReportHFPaintable footerPaintable = new ReportHFPaintable(footer,
                paperPaintWidth,
                reportSettings.getFooterHeight() * reportSettings.getResolution(),
                pageNumber, new ObjectInteger(pageCount));
            // Each ReportHFPaintable is given the page number and the overall page count, not the
            // run total used for cells.
            reportPage.setFooterPaintable(footerPaintable);
            // The page's total is stored for the request's sessionID parameter; each page
            // overwrites it, so the last page painted leaves its value.
            ManageReportService.getInstance().setTotalPageNumber(WebUtils.getHTTPParameter(request, "sessionID"), totalPageNumber+"");
        }

        /**
         * Substitutes page placeholders in a formula cell. When the formula's content contains the
         * total-page or page placeholder, each occurrence in its current result text is replaced
         * by the number, the result is overwritten on the formula held by the cell passed in, and
         * that result is returned in place of value; \Q and \E make the dollar signs literal in
         * the pattern. A result of Page $$page_number of $$totalPage_number on page 3 of 10
         * becomes Page 3 of 10. Other cells return value unchanged.
         */
        private Object dealWithPageNumber(CellElement cellElement, int
                                          totalPageNumber, int pageNumber, Object value) {
            boolean isPageNum = false;
            if (cellElement.getValue() instanceof Formula && ( (Formula)
                  cellElement.getValue()).getContent().indexOf("$$totalPage_number") !=
                -1) { //测试是否包含页码字符串
                ( (Formula) cellElement.getValue()).
                        setResult( (( (Formula)
                        cellElement.getValue()).getResult()).
                                  toString().
                                  replaceAll("\\Q$$totalPage_number\\E",
                        "" + totalPageNumber));
                isPageNum = true;
            }
            if ( (cellElement.getValue()) instanceof Formula && ( (Formula)
                    cellElement.getValue()).getContent().indexOf(
                    "$$page_number") != -1) { //测试是否包含页码字符串
                ( (Formula)
                  cellElement.getValue()).
                        setResult( (( (Formula)
                        cellElement.getValue()).getResult()).toString().
                                  replaceAll("\\Q$$page_number\\E",
                        "" + pageNumber));
                isPageNum = true;
            }

            if (isPageNum) {
                value = ( (Formula) cellElement.getValue()).getResult();
            }
            return value;
        }


        /**
         * Produces the object actually painted. A formula is replaced by its result; a number is
         * multiplied by the style's scale on its BigDecimal form, so 0.1234 with scale 100 gives
         * 12.34; NaN and infinity pass unscaled, and if reading the scale throws the value stays
         * as it was. A style format then overrides the display text passed in, and
         * WriteProcessor.dealwithDisplayValue combines the scaled value with the final display
         * text.
         */
        private Object dealwithDisplayValue(CellElement cellElement,Object value,String displayValue){

            Object cvValue = value;
        	  Format format =cellElement.getStyle().getFormat();

			  	if(value instanceof Formula ){
			  		cvValue = ((Formula)value).getResult();
			  	}
			  	if(cvValue instanceof Number){
			  		try {
			  			double doubleValue = ((Number)cvValue).doubleValue();
			  			double scale =  Double.valueOf(cellElement.getStyle().getScale());
			  			if(!Double.isNaN(doubleValue)&&!Double.isInfinite(doubleValue)){
			  				BigDecimal d = BigDecimal.valueOf(doubleValue);
			  				d = d.multiply(BigDecimal.valueOf(scale));
			  				doubleValue = d.doubleValue();
			  			}

		  				cvValue = doubleValue;

			  		} catch (Exception exp) {
			  		}
			  	}

  	    	if (format != null) {
          	  // A defined format gets a cell record with the position and scaled value, plus one
          	  // parameter per report parameter, by name and value, from every table data source
          	  // that carries report parameters.
          	  if (format instanceof AbstractDefinedFormat) {
          		ReportCellData cell = new ReportCellData();
          		cell.setColumn(cellElement.getColumn());
          		cell.setRow(cellElement.getRow());
          		cell.setValue(cvValue);
          		List<bof.complexreport.report.parameter.Parameter> parameters = new ArrayList<bof.complexreport.report.parameter.Parameter>();
          		List<ClientReportView> viewList = new ArrayList<ClientReportView>();
          		for (Iterator<String> it = report.getTableDataNameIterator(); it.hasNext();) {
          		    TableData obj = report.getTableData(it.next());
          		    if (obj instanceof GaltaNorReportData) {
          			GaltaNorReportData data = (GaltaNorReportData) obj;
          			if (data.getReportParameterList().size() > 0) {
          			    viewList.add(data.report);
          			}
          		    }
          		}
          		List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
          		for (ClientReportView view : viewList) {
          		    paramsList.addAll(view.getReportBean().getParams());
          		}
          		for (ReportParameterBO paramBO : paramsList) {
          		    DefaultParameter parameter = new DefaultParameter(paramBO.getName(), paramBO.getValue());
          		    parameters.add(parameter);
          		}

          		AbstractDefinedFormat adFormat = (AbstractDefinedFormat) format;
          		displayValue = adFormat.format(cell, report, parameters);
          	    } else {
          		// Any other format turns the scaled value into text.
          		displayValue = PaintUtil.valueToText(cvValue, format);
          	    }

          	}

          	value= WriteProcessor.dealwithDisplayValue(cvValue,displayValue);


          return value;

        }

    }

    /**
     * Starts generation on the first call and blocks until a page is available. The thread runs at
     * priority 3, below the normal 5. The loop polls every 500 ms and returns false only when the
     * list is empty and finish is set; an interrupt is logged and the wait goes on.
     */
    public boolean hasNext() {
        if (pageGenerateThread == null) {
            pageGenerateThread = new PageGenerateThread();
            pageGenerateThread.setPriority(3);
            pageGenerateThread.start();
        }

        while (workSheetPageLists.size() <= 0) {
            if (finish) {
                //finish, but nothing
                return false;
            }
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ex) {
                FRCoreContext.log(ex);
            }
        }

        return true;
    }

    /**
     * Takes the oldest generated page without waiting; when none is queued it returns a new empty
     * ReportPage rather than throwing, so callers call hasNext first to receive real pages.
     */
    public Object next() {
        Object returnReportPage = null;
        if (workSheetPageLists.size() > 0) {
            returnReportPage = workSheetPageLists.get(0);
            workSheetPageLists.remove(0);
        }

        if (returnReportPage == null) {
            returnReportPage = new ReportPage();
        }

        return returnReportPage;
    }

    /**
     * Removal does nothing; pages leave the queue only through next.
     */
    public void remove() {
    }
}
