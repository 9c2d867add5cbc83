/*
 * Converts report models into Excel workbooks built with Apache POI's HSSF classes. It either
 * writes a new workbook to the output stream held by the base class or fills a workbook and sheet
 * handed in by the caller. Each public export resets the per-workbook caches, then runs
 * innerExportReport once per sheet, which sets print options, column widths, cells, merged
 * regions, pictures, floating shapes and row heights. Cells whose text starts with "=" are only
 * queued during that pass; once every sheet exists the queue is replayed, and any formula POI
 * cannot render back falls to plain text. Cell styles, fonts, the data-format table and the
 * palette counter are shared across one export through instance fields, so one instance must not
 * run two exports at the same time.
 */
package bof.complexreport.report.io;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.FRFont;
import bof.complexreport.base.Painter;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.background.PatternBackground;
import bof.complexreport.base.core.GraphHelper;
import bof.complexreport.cell.core.DoubleDimension2D;
import bof.complexreport.chart.Chart;
import bof.complexreport.chart.core.ChartPainter;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.FloatElement;
import bof.complexreport.report.Margin;
import bof.complexreport.report.PaperSize;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportExportAttr;
import bof.complexreport.report.ReportHF;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.cellElement.CellGUIAttr;
import bof.complexreport.report.cellElement.ChineseCurrencyFormat;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.core.DynamicValueList;
import bof.complexreport.report.core.FloatElementExecuteHelper;
import bof.complexreport.report.core.ReportCoreConstants;
import bof.complexreport.report.core.ReportHelper;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.core.headerfooter.DateHFElement;
import bof.complexreport.report.core.headerfooter.HFElement;
import bof.complexreport.report.core.headerfooter.NewLineHFElement;
import bof.complexreport.report.core.headerfooter.NumberOfPageHFElement;
import bof.complexreport.report.core.headerfooter.PageNumberHFElement;
import bof.complexreport.report.core.headerfooter.TextHFElement;
import bof.complexreport.report.core.headerfooter.TimeHFElement;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.painter.shape.LineShapePainter;
import bof.complexreport.report.painter.shape.OvalShapePainter;
import bof.complexreport.report.painter.shape.ShapePainter;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.write.WriteProcessor;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.TabItem;
import bof.net.sf.json.JSONObject;
import bof.util.StringUtil;

import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.CompoBinding;
import com.galtanor.managereport.metricreport.CurrencyBinding;
import com.galtanor.managereport.metricreport.DepartmentBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.ExtendTimeBinding;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.ReportInfoCell;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.EscherGraphics;
import org.apache.poi.hssf.usermodel.EscherGraphics2d;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

/**
 * Extends AbstractExporter, whose getOutputStream supplies the target of the stream-writing
 * exports.
 */
public class ExcelExporter extends AbstractExporter {
	/**
	 * Cell style used for cells whose style is null; built lazily once per export and reset to
	 * null at each export because it belongs to one workbook.
	 */
	private HSSFCellStyle defaultHSSFCellStyle = null;
	/**
	 * Maps each source Font to the HSSFFont created for it in the current workbook; entries are
	 * found by an equals scan in createHSFFFont and cleared at each export.
	 */
	private Hashtable hssfFontHash = new Hashtable();
	/**
	 * Maps each report Style to its HSSFCellStyle in the current workbook, so equal styles share
	 * one workbook style; cleared at each export.
	 */
	private Hashtable hssfCellStyleHash = new Hashtable();
	/**
	 * Lazily created data-format table of the current workbook; reset to null at each export so a
	 * new workbook gets its own.
	 */
	private HSSFDataFormat format = null;
	/**
	 * Highest palette index already claimed for custom colours in this export; getNearestColor
	 * increments it before writing each new colour, so from 8 the first custom colour lands at
	 * index 9.
	 */
	private short colorIndex = 8;

	/**
	 * Opens the named file for writing through the File constructor; an IOException is thrown if
	 * the file cannot be opened.
	 */
	public ExcelExporter(String excelFilePath) throws IOException {
		this(new File(excelFilePath));
	}

	/**
	 * Wraps the file in a FileOutputStream that becomes the export target.
	 */
	public ExcelExporter(File excelFile) throws IOException {
		this(new FileOutputStream(excelFile));
	}

	/**
	 * The stream is kept by the base class and read back with getOutputStream when a workbook is
	 * written.
	 */
	public ExcelExporter(OutputStream outputStream) {
		super(outputStream);
	}

	/**
	 * Delegates with no export attributes.
	 */
	public void exportReport(Iterator reportPageIterator, String sessionId) throws Exception {
		exportReport(reportPageIterator, null, sessionId);
	}

	public void exportReport(Iterator reportPageIterator, ReportExportAttr reportExportAttr, String sessionId) throws Exception {
		// Merges the page sequence into one Report with ReportUtils and exports it as a single
		// report.
		Report newReport = ReportUtils.createReportFromReportPages(reportPageIterator);

		exportReport(newReport, sessionId);
	}

	public void exportWorkBook(WorkBook workBook, String sessionId) throws Exception {
		// Goes through exportReport, which takes the WorkBook branch because the argument is a
		// WorkBook.
		exportReport(workBook, sessionId);
	}

	public void exportReport(Report report, String sessionId) throws Exception {
		// Clears every per-export cache first, since styles, fonts, data formats and palette slots
		// belong to the previous workbook and cannot be reused in a new one.
		defaultHSSFCellStyle = null;
		hssfFontHash.clear();
		hssfCellStyleHash.clear();
		format = null;
		colorIndex = 8;

		// A WorkBook becomes one HSSF sheet per contained report; any other Report becomes a
		// single sheet named Sheet.
		if (report instanceof WorkBook) {
			HSSFWorkbook hssfWorkbook = new HSSFWorkbook();

			// Queued formula cells and their formula text, kept in parallel lists where entry i of
			// one matches entry i of the other; filled by innerExportReport across all sheets.
			List hssfCellList = new ArrayList();
			List hssfCellFormulaList = new ArrayList();

			WorkBook workBook = (WorkBook) report;

			for (int i = 0; i < workBook.getReportCount(); i++) {
				Report tmpReport = workBook.getReport(i);

				// A sheet without its own free report id inherits the workbook's, which
				// innerExportReport uses to look up tab item values.
				if (tmpReport.getFreeReportId() == null) {
					tmpReport.setFreeReportId(report.getFreeReportId());
				}

				// 空报表补一个空单元格
				if (tmpReport.getCellElementCount() <= 0) {
					tmpReport.addCellElement(new CellElement(0, 0, ""));
				}

				HSSFSheet hssfSheet = hssfWorkbook.createSheet();
				String sheetName = workBook.getSheetName(i);

				// Sheet names are cut to their first 30 characters; a 35-character name keeps
				// characters 0 to 29.
				if (sheetName.length() > 30) {
					sheetName = sheetName.substring(0, 30);
				}

				// The sheet just created is always the last one, so its index is the sheet count
				// minus one.
				hssfWorkbook.setSheetName(hssfWorkbook.getNumberOfSheets() - 1, sheetName);

				// Passing i as the sheet index keeps repeating rows and columns tied to this
				// sheet.
				innerExportReport(tmpReport, hssfWorkbook, hssfSheet, i, hssfCellList, hssfCellFormulaList, sessionId);
			}

			// 解决含有文本公式的解析
			if (hssfCellList.size() > 0) {
				// Replays each queued formula now that every sheet exists; POI parses the text,
				// and if its rendered formula differs from the input ignoring case and the input
				// is not a sheet-qualified reference, or if parsing throws, the cell becomes text
				// with the leading = restored.
				for (int i = 0; i < hssfCellList.size(); i++) {
					HSSFCell hssfCell = (HSSFCell) hssfCellList.get(i);
					String contentFormula = (String) hssfCellFormulaList.get(i);

					try {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						hssfCell.setCellFormula(contentFormula);

						if (!contentFormula.equalsIgnoreCase(hssfCell.getCellFormula())) {
							// The pattern matches a prefix, an exclamation mark, letters and then
							// digits, such as Sheet2!B3+1 (prefix Sheet2, letters B, digits 3);
							// formulas like that are kept even when POI renders them differently.
							if (!contentFormula.matches(".+![\\w&&[\\D]]+\\d+.*")) {
								hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
								hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
							}
						}
					} catch (Exception exp) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
					}
				}
			}

			// The workbook is written in one step after all sheets and queued formulas are in
			// place.
			hssfWorkbook.write(getOutputStream());

			return;
		} else {
			List hssfCellList = new ArrayList();
			List hssfCellFormulaList = new ArrayList();

			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet hssfSheet = wb.createSheet();
			// Names the only sheet Sheet; the third argument is the encoding flag taken by this
			// setSheetName overload.
			wb.setSheetName(wb.getNumberOfSheets() - 1, "Sheet", (short) 1);

			innerExportReport(report, wb, hssfSheet, 0, hssfCellList, hssfCellFormulaList, sessionId);

			// 解决含有文本公式的解析
			if (hssfCellList != null && hssfCellList.size() > 0) {
				// Same replay as the WorkBook branch: kept when POI renders it back unchanged or
				// when it is a sheet-qualified reference, otherwise turned into text beginning
				// with =.
				for (int i = 0; i < hssfCellList.size(); i++) {
					HSSFCell hssfCell = (HSSFCell) hssfCellList.get(i);
					String contentFormula = (String) hssfCellFormulaList.get(i);

					try {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						hssfCell.setCellFormula(contentFormula);

						if (!contentFormula.equalsIgnoreCase(hssfCell.getCellFormula())) {
							if (!contentFormula.matches(".+![\\w&&[\\D]]+\\d+.*")) {
								hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
								hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
							}
						}
					} catch (Exception exp) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
					}
				}
			}

			// Writes the workbook and then closes the output stream.
			wb.write(getOutputStream());
			getOutputStream().close();
		}
	}

	// 供门户导出使用
	public void exportReportFromPortal(Report report, String sessionId, HSSFWorkbook hssfWorkbook, HSSFSheet hssfSheet, int starRow, int starCol) throws Exception {
		// Fills a workbook and sheet owned by the caller instead of writing a stream; caches are
		// reset just as in exportReport, so styles built for an earlier workbook are not applied
		// to this one.
		defaultHSSFCellStyle = null;
		hssfFontHash.clear();
		hssfCellStyleHash.clear();
		format = null;
		colorIndex = 8;

		if (report instanceof WorkBook) {
			List hssfCellList = new ArrayList();
			List hssfCellFormulaList = new ArrayList();

			WorkBook workBook = (WorkBook) report;

			for (int i = 0; i < workBook.getReportCount(); i++) {
				Report tmpReport = workBook.getReport(i);

				if (tmpReport.getFreeReportId() == null) {
					tmpReport.setFreeReportId(report.getFreeReportId());
				}

				// 空报表补一个空单元格
				if (tmpReport.getCellElementCount() <= 0) {
					tmpReport.addCellElement(new CellElement(0, 0, ""));
				}

				// Every report of a WorkBook is written into the same caller-supplied sheet; only
				// the sheet index i, used for repeating rows and columns, changes per report.
				innerExportReport(tmpReport, hssfWorkbook, hssfSheet, i, hssfCellList, hssfCellFormulaList, sessionId);
			}

			// 解决含有文本公式的解析
			if (hssfCellList.size() > 0) {
				// Formula replay identical to exportReport, applied to the cells queued from all
				// reports.
				for (int i = 0; i < hssfCellList.size(); i++) {
					HSSFCell hssfCell = (HSSFCell) hssfCellList.get(i);
					String contentFormula = (String) hssfCellFormulaList.get(i);

					try {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						hssfCell.setCellFormula(contentFormula);

						if (!contentFormula.equalsIgnoreCase(hssfCell.getCellFormula())) {
							if (!contentFormula.matches(".+![\\w&&[\\D]]+\\d+.*")) {
								hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
								hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
							}
						}
					} catch (Exception exp) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
					}
				}
			}

			// 此处不需要进行流的写操作
			return;
		} else {
			List hssfCellList = new ArrayList();
			List hssfCellFormulaList = new ArrayList();

			HSSFWorkbook wb = hssfWorkbook;
			// Renames the workbook's last sheet, found as sheet count minus one, to Sheet.
			wb.setSheetName(wb.getNumberOfSheets() - 1, "Sheet", (short) 1);

			innerExportReport(report, wb, hssfSheet, 0, hssfCellList, hssfCellFormulaList, sessionId);

			// 解决含有文本公式的解析
			if (hssfCellList != null && hssfCellList.size() > 0) {
				for (int i = 0; i < hssfCellList.size(); i++) {
					// Same replay rules as the branch above.
					HSSFCell hssfCell = (HSSFCell) hssfCellList.get(i);
					String contentFormula = (String) hssfCellFormulaList.get(i);

					try {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						hssfCell.setCellFormula(contentFormula);

						if (!contentFormula.equalsIgnoreCase(hssfCell.getCellFormula())) {
							if (!contentFormula.matches(".+![\\w&&[\\D]]+\\d+.*")) {
								hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
								hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
							}
						}
					} catch (Exception exp) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(new HSSFRichTextString("=" + contentFormula));
					}
				}
			}
			
			// 此处不需要进行流的写操作
		}
	}

	/**
	 * Writes one report into hssfSheet: sheet and print settings first, then template grid values
	 * when the session holds a manage-report template, then every visible cell element with its
	 * merged region, then floating elements and finally row heights. Formula texts are not set
	 * here but appended to hssfCellList and hssfCellFormulaList for the caller to replay.
	 */
	private void innerExportReport(Report newReport, HSSFWorkbook wb, HSSFSheet hssfSheet, int sheetIndex, List hssfCellList, List hssfCellFormulaList, String sessionId) throws Exception {
		ReportSettings reportSettings = newReport.getReportSettings();

		// Columns without an explicit width fall back to a default width of 9.
		hssfSheet.setDefaultColumnWidth((short) 9);
		// Computes the helpers that give each floating element's end column, end row and end
		// offsets, used when anchoring them below.
		List floatElementExecuteHelperList = ReportHelper.calculateLastColRowAndFlowElementExecuteHelper(newReport);

		hssfSheet.setHorizontallyCenter(reportSettings.isHorizontalCenterOnPage());
		hssfSheet.setVerticallyCenter(reportSettings.isVerticalCenterOnPage());

		if (newReport.getReportExportAttr() != null) {
			ReportExportAttr reportExportAttr = newReport.getReportExportAttr();

			// A freeze pane is set when the frozen column count is between 1 and 254 or the frozen
			// row count is between 1 and 65524; a negative count on the other axis is raised to 0,
			// so 3 frozen rows with -1 columns freezes rows only.
			if ((reportExportAttr.getExcelFrozenColumn() > 0 && reportExportAttr.getExcelFrozenColumn() < 255) || (reportExportAttr.getExcelFrozenRow() > 0 && reportExportAttr.getExcelFrozenRow() < 65525)) {
				hssfSheet.createFreezePane(Math.max(0, reportExportAttr.getExcelFrozenColumn()), Math.max(0, reportExportAttr.getExcelFrozenRow()));
			}
		}

		if (newReport instanceof WorkSheet) {
			WorkSheet workSheet = (WorkSheet) newReport;
			int startColumn = workSheet.getStartRepeatColumn();
			int endColumn = workSheet.getEndRepeatColumn();
			int startRow = workSheet.getStartRepeatRow();
			int endRow = workSheet.getEndRepeatRow();

			// Repeat bounds use -1 for unset; when either end of an axis is set the other end is
			// raised to 0, so start -1 and end 2 repeats columns 0 to 2, while an axis with both
			// ends at -1 is passed on unchanged.
			if (startColumn > -1 || endColumn > -1 || startRow > -1 || endRow > -1) {
				if (startColumn > -1 || endColumn > -1) {
					startColumn = Math.max(0, startColumn);
					endColumn = Math.max(0, endColumn);
				}

				if (startRow > -1 || endRow > -1) {
					startRow = Math.max(0, startRow);
					endRow = Math.max(0, endRow);
				}

				wb.setRepeatingRowsAndColumns(sheetIndex, startColumn, endColumn, startRow, endRow);
			}
		}
		
		MappingReportIdAndReportBO mapping = null;
		// The session attribute is used only when it is a MappingReportIdAndReportBO; otherwise
		// reportBO stays null and no template data is merged.
		Object reportObj = ManageReportModule.getInstance().getStateModule().getSessionAttribute(sessionId);
		if(reportObj instanceof MappingReportIdAndReportBO) {
			mapping = (MappingReportIdAndReportBO)reportObj;
		}
		
		ManageReportBO reportBO = null;
		if(mapping != null) {
			reportBO = mapping.getManageReportBO();
		}
		
		//判断是否有管理报表模板，有则导出模板数据
		List<List<Object>> gridDatas = null;
		// Held in a variable because template cells added below change the count; it is read again
		// once they are added.
		int cellElementCount = newReport.getCellElementCount();
		// gridDatas[row][col] holds a template value and needCreate marks positions that have one;
		// both grow on demand with null padding, so a value at row 2, column 3 on empty lists adds
		// three rows and pads row 2 to four entries.
		if(reportBO != null) {
			// 导出所有单元格数据，包括没有设置的单元格数据
			List<ReportCell> cellDatas = reportBO.getCurrentTemplate().getCurrentDatas();
			gridDatas = new ArrayList<List<Object>>();
			List<List<Boolean>> needCreate = new ArrayList<List<Boolean>>();
			if (cellDatas != null) {
				for (ReportCell cell: cellDatas) {
					int row = cell.getRow();
					int col = cell.getColumn();
					// Both grids are extended in step so needCreate always has the same shape as
					// gridDatas.
					while(gridDatas.size() <= row) {
						gridDatas.add(new ArrayList<Object>());
						needCreate.add(new ArrayList<Boolean>());
					}
					List<Object> rowDatas = gridDatas.get(row);
					List<Boolean> rowNeed = needCreate.get(row);
					while(rowDatas.size() <= col) {
						rowDatas.add(null);
						rowNeed.add(null);
					}
					// A later data cell at the same position overwrites an earlier one.
					rowDatas.set(col, cell.getValue());
					rowNeed.set(col, Boolean.TRUE);
				}
			}
			// 导出报表信息单元格
			List<ReportInfoCell> repInfoList = reportBO.getCurrentTemplate().getRepInfoData();
			// Info cells are applied after the data cells and win at shared positions; a null info
			// value is stored as an empty string so it still overrides the cell element's own
			// value.
			if (repInfoList != null) {
				for (ReportInfoCell cell : repInfoList) {
					int row = cell.getRow();
					int col = cell.getColumn();
					while(gridDatas.size() <= row) {
						gridDatas.add(new ArrayList<Object>());
						needCreate.add(new ArrayList<Boolean>());
					}
					List<Object> rowDatas = gridDatas.get(row);
					List<Boolean> rowNeed = needCreate.get(row);
					while(rowDatas.size() <= col) {
						rowDatas.add(null);
						rowNeed.add(null);
					}
					if (cell.getValue() == null) {
						rowDatas.set(col, "");
					} else {
						rowDatas.set(col, cell.getValue());
					}
					rowNeed.set(col, Boolean.TRUE);
				}
			}
			// 已存在的单元格无需新建
			for (int i = 0; i < cellElementCount; i++) {
				// Clears the mark at each position already holding a cell element's row and
				// column, so only positions without any element stay marked.
				CellElement element = newReport.getCellElement(i);
				int rowIdx = element.getRow();
				int colIdx = element.getColumn();
				if (rowIdx < needCreate.size()) {
					List<Boolean> rowNeed = needCreate.get(rowIdx);
					if (colIdx < rowNeed.size()) {
						rowNeed.set(colIdx, null);
					}
				}
			}
			// 创建缺少的cell
			for (int i = 0; i < needCreate.size(); i++) {
				// Each still-marked position gets an empty CellElement so the cell loop below
				// visits it and writes the template value there.
				List<Boolean> row = needCreate.get(i);
				for (int j = 0; j < row.size(); j++) {
					if (row.get(j) != null) {
						CellElement element = new CellElement();
						element.setRow(i);
						element.setColumn(j);
						newReport.addCellElement(element);
					}
				}
			}
			// Counts the newly added elements as well.
			cellElementCount = newReport.getCellElementCount();
		}

		HSSFPrintSetup hssfPrintSetup = hssfSheet.getPrintSetup();
		PaperSize paperSize = reportSettings.getPaperSize();

		// Maps the report paper size to a print-setup paper code; any size not listed falls back
		// to 9, the same code as A4.
		if (paperSize.equals(PaperSize.PAPERSIZE_LETTER)) {
			hssfPrintSetup.setPaperSize((short) 5);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_HALFLETTER)) {
			hssfPrintSetup.setPaperSize((short) 2);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_TABLOID)) {
			hssfPrintSetup.setPaperSize((short) 3);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_LEDGER)) {
			hssfPrintSetup.setPaperSize((short) 4);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_LEGAL)) {
			hssfPrintSetup.setPaperSize((short) 5);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_A3)) {
			hssfPrintSetup.setPaperSize((short) 8);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_A4)) {
			hssfPrintSetup.setPaperSize((short) 9);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_A5)) {
			hssfPrintSetup.setPaperSize((short) 11);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_A6)) {
			hssfPrintSetup.setPaperSize((short) 70);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_B4)) {
			hssfPrintSetup.setPaperSize((short) 12);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_B5)) {
			hssfPrintSetup.setPaperSize((short) 13);
		} else if (paperSize.equals(PaperSize.PAPERSIZE_NOTE)) {
			hssfPrintSetup.setPaperSize((short) 18);
		} else {
			hssfPrintSetup.setPaperSize((short) 9); //default A4
		}

		// Orientation 1 prints landscape; every other value prints portrait.
		if (reportSettings.getOrientation() == 1) {
			hssfPrintSetup.setLandscape(true);
		} else {
			hssfPrintSetup.setLandscape(false);
		}
		
		//设置打印顺序
		if (reportSettings.getPageOrder() == 1) {
			// Page order 1 turns left-to-right printing on; any other value turns it off.
			hssfPrintSetup.setLeftToRight(true);
		} else {
			hssfPrintSetup.setLeftToRight(false);
		}

		Margin margin = reportSettings.getMargin();

		// Header and footer heights are added to the top and bottom margins and also used as
		// header and footer margins, so a top margin of 0.75 with a header height of 0.5 gives a
		// sheet top margin of 1.25 and a header margin of 0.5.
		hssfSheet.setMargin(HSSFSheet.TopMargin, margin.getTop() + reportSettings.getHeaderHeight());
		hssfSheet.setMargin(HSSFSheet.LeftMargin, margin.getLeft());
		hssfSheet.setMargin(HSSFSheet.BottomMargin, margin.getBottom() + reportSettings.getFooterHeight());
		hssfSheet.setMargin(HSSFSheet.RightMargin, margin.getRight());
		hssfPrintSetup.setHeaderMargin(reportSettings.getHeaderHeight());
		hssfPrintSetup.setFooterMargin(reportSettings.getFooterHeight());

		// Only the first header and footer of the report are exported.
		applyReportHFHeader(newReport.getHeader(0), hssfSheet.getHeader());
		applyReportHFFooter(newReport.getFooter(0), hssfSheet.getFooter());

		DynamicValueList rowHeightList = ReportHelper.getRowHeightList(newReport);
		DynamicValueList columnWidthList = ReportHelper.getColumnWidthList(newReport);
		int columnLastIndex = columnWidthList.getLastIndex();

		// Widths of 0 or less hide the column; others are scaled by 36.6, so a width of 100
		// becomes 3660 after the cast to short.
		for (int i = 0; i <= columnLastIndex; i++) {
			if (columnWidthList.get(i) <= 0.0) {
				hssfSheet.setColumnHidden((short) i, true);
			} else {
				hssfSheet.setColumnWidth((short) i, (short) (columnWidthList.get(i) * 36.6d));
			}
		}

		int rowLastIndex = rowHeightList.getLastIndex();

		// Last row created; reused while consecutive cells stay on the same row.
		HSSFRow hssfRow = null;
		// One drawing patriarch per sheet holds every picture, shape group and text box created
		// below.
		HSSFPatriarch patriarch = hssfSheet.createDrawingPatriarch();
		// Records which cell elements already have a picture, keyed by the element's toString, so
		// a spanned picture cell is drawn once rather than once per covered position.
		HashMap imageMap = new HashMap();

		for (int i = 0; i < cellElementCount; i++) {
			CellElement cellElement = newReport.getCellElement(i);
			CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
			if (cellGUIAttr == null) {
				cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
			}
			// Hidden cell elements produce no cell, style or merged region.
			if (!cellGUIAttr.isVisible()) {
				continue;
			}

			// The fallback style is used for formatting String and Date text; the HSSF style
			// itself is built from the element's own style, where null selects the shared default.
			Style style = cellElement._getStyleWithoutClone();

			if (style == null) {
				FRContext frContext = FRContext.getFRContext();
				style = frContext.getDefaultValues().getStyle();
			}

			int column = cellElement.getColumn();
			int row = cellElement.getRow();
			int columnSpan = cellElement.getColumnSpan();
			int rowSpan = cellElement.getRowSpan();
			// Every position covered by the span gets its own HSSF cell with the same value and
			// style; the merged region added afterwards groups them.
			for (int colIdx = column; colIdx < (column + columnSpan); colIdx++) {
				for (int rowIdx = row; rowIdx < (row + rowSpan); rowIdx++) {
					// A row is created only when the cell lies on a different row from the last
					// one created.
					if (hssfRow == null || hssfRow.getRowNum() != rowIdx) {
						hssfRow = hssfSheet.createRow((short) rowIdx);
					}

					HSSFCell hssfCell = hssfRow.createCell((short) colIdx);
					hssfCell.setEncoding((short) 1);

					Object value = cellElement.getValue();

					// A cell tied to a tab item takes its value from ManageReportService, using
					// the parameters of every report view in the session; when no item is found
					// the cell is blank.
					if (cellElement.getTabItem() != null) {
						List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
						List<ClientReportView> viewList = ManageReportService.getInstance().getReportViewList(sessionId);
						for (ClientReportView view : viewList) {
							// Gathers parameters from all views, so the lookup sees every
							// parameter set for this session.
							paramsList.addAll(view.getReportBean().getParams());
						}
						TabItem tabItem = ManageReportService.getInstance().getTabItem(newReport.getFreeReportId(), cellElement.getTabItem().getItemKey(), paramsList);
						if (tabItem != null) {
							value = tabItem.getValue();
						} else {
							value = "";
						}
					}
					
					Object cellData = null;
					// A template value from gridDatas replaces the element's value and marks it as
					// already formatted, which skips the scale step below.
					if (gridDatas != null && gridDatas.size() > rowIdx) {
						List<Object> rowDatas = gridDatas.get(rowIdx);
						if (rowDatas.size() > colIdx) {
							cellData = rowDatas.get(colIdx);
						}
					}
					
					boolean isFormat = false;
					if (cellData != null) {
						value = cellData;
						isFormat = true;
					}
					
					// Null and NaN both become an empty string, which writes nothing.
					if (value == null || (value instanceof Number && Double.isNaN(((Number) value).doubleValue()))) {
						value = "";
					}
					// 无管理报表模板数据时才按公式处理
					if (gridDatas == null && cellElement.getValue() instanceof Formula) {
						// Executed formulas keep their result; those marked reserve-execute or
						// lacking a result are queued without a leading =, but nothing is queued
						// when the content is null or contains GETCELLVALUE in any letter case.
						WriteProcessor.dealWithPageNumber(cellElement);
						Formula formula = (Formula) cellElement.getValue();
						if (formula.isReserveExecute() || formula.getResult() == null) {
							String content = ((Formula) cellElement.getValue()).getContent();
							if (content != null && !content.toUpperCase().contains("GETCELLVALUE")) {
								if (content.startsWith("=")) {
									String content2 = content.substring(1);
									hssfCellList.add(hssfCell);
									hssfCellFormulaList.add(content2);
								} else {
									hssfCellList.add(hssfCell);
									hssfCellFormulaList.add(content);
								}
							}
						} else {
							value = formula.getResult(); // 对于已执行过的单元格，取结果数据
						}
					}

					Object cvValue = value;
					// Numbers not coming from template data are multiplied by the style's scale
					// through BigDecimal built from their decimal strings, so 0.125 with scale 100
					// gives 12.5; NaN and infinite values skip the multiply, and any exception
					// leaves the value as it was.
					if(!isFormat && cvValue instanceof Number) {
						try {
							double doubleValue = ((Number) cvValue).doubleValue();
							double scale = Double.valueOf(cellElement.getStyle().getScale());
							if(!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
								BigDecimal d = BigDecimal.valueOf(doubleValue);
								d = d.multiply(BigDecimal.valueOf(scale));
								doubleValue = d.doubleValue();
							}
							cvValue = doubleValue;
						}catch(Exception exp) {
							
						}
					}
					value = cvValue;
					Format format = cellElement.getStyle().getFormat(); 
					// A ChineseCurrencyFormat turns the value into its formatted text, so the cell
					// is written as a string rather than a number.
					if(format != null && format instanceof ChineseCurrencyFormat) {
						value = PaintUtil.valueToText(cvValue, format);
					}

					// A Formula value is not written here; its cell either waits for the formula
					// replay or keeps only its style.
					if (value instanceof Formula) {
					} else if (value instanceof Number) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);

						double doubleValue = ((Number) value).doubleValue();
						// NaN or infinite numbers are written as an empty string instead of a
						// numeric value.
						if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
							hssfCell.setCellValue("");
						} else {
							hssfCell.setCellValue(doubleValue);
						}
					} else if (value instanceof Boolean) {
						hssfCell.setCellType(HSSFCell.CELL_TYPE_BOOLEAN);
						hssfCell.setCellValue(((Boolean) value).booleanValue());
					} else if (value instanceof String || value instanceof Date) {
						// Strings and dates are formatted with the style's format and newline
						// characters converted by Utils, so dates end up as text; text starting
						// with = is queued as a formula and empty text leaves the cell blank.
						String text = PaintUtil.valueToText(value, style.getFormat());
						text = Utils.replaceNewLineChar(text);

						if (text != null) {
							if (text.startsWith("=")) {
								String content2 = text.substring(1);
								hssfCellList.add(hssfCell);
								hssfCellFormulaList.add(content2);
							} else {
								if (text.length() > 0) {
									hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
									hssfCell.setCellValue(text);
								}
							}
						}
					} else if (value instanceof ParamBinding) {
						 // Uses the first template parameter whose name equals the binding id, an
						 // optional noTitle flag from the stored parameter's JSON component
						 // definition, and the display value or, when that is empty,
						 // String.valueOf of the raw value.
						 ParamBinding bind = (ParamBinding) value;
						 boolean noTitle = false;
						 String paramValue = null;
						 String paramAlias = null;
						 for (Param param : reportBO.getParamList()) {
							 if(!param.getName().equals(bind.getId())) {
								 continue;
							 }
							 // The stored parameter gives both the component definition holding
							 // noTitle and the alias used as the title.
							 Parameter p = (Parameter) GaltaNorDAOFactory.getParameterDAO().load(param.getId());
							 if(p != null && p.getComponentDefine() != null) {
								 JSONObject obj = JSONObject.fromString(p.getComponentDefine());
								 if(obj.has("noTitle")) {
									 noTitle = obj.getBoolean("noTitle");
								 }
							 }
							 paramValue = param.getDisplayValue();
							 if(StringUtil.isNullOrEmpty(paramValue)) {
								 paramValue = String.valueOf(param.getValue());
							 }
							 if(p != null) {
						 		paramAlias = p.getAlias();
							 }
							 break;
						 }
						 if(paramValue != null) {
							 hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
							 // Unless noTitle is set the text is the alias, a full-width colon and
							 // the value; with no matching parameter the cell stays empty.
							 if(!noTitle) {
								paramValue = paramAlias + "："+ paramValue;
							 }
							 paramValue = Utils.replaceNewLineChar(paramValue);
							 hssfCell.setCellValue(paramValue);
						 }
					} else if (value instanceof MetricBinding || value instanceof AttributeBinding || value instanceof ExtendMetricBinding ||
							value instanceof ExtendAttributeBinding || value instanceof ExtendTimeBinding || value instanceof DepartmentBinding
							|| value instanceof CompoBinding || value instanceof CurrencyBinding) {
						// Binding placeholders are written as their toString text.
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(value.toString());
					} else if (value instanceof GaltaNorReportParameter) {
						// Every session report parameter with a matching id appends alias, an
						// ASCII colon and display value, or the display value alone when noTitle
						// is set; several matches join with no separator, and no match writes an
						// empty string.
						List<ReportParameterBO> paramsList = new ArrayList<ReportParameterBO>();
						List<ClientReportView> viewList = ManageReportService.getInstance().getReportViewList(sessionId);
						for (ClientReportView view : viewList) {
							paramsList.addAll(view.getReportBean().getParams());
						}
						StringBuffer sBuf = new StringBuffer();
						for (ReportParameterBO param : paramsList) {
							if (StringUtil.equals(param.getId(), ((GaltaNorReportParameter) value).getId())) {
								JSONObject obj = JSONObject.fromString(param.getComponentDefine());
								boolean noTitle = false;
								if(obj.has("noTitle")) {
									noTitle = obj.getBoolean("noTitle");
								}
								if (!noTitle) {
									sBuf.append(param.getAlias() + ":" + param.getDisplayValue());
								} else {
									sBuf.append(param.getDisplayValue());									
								}
							}
						}
						hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						hssfCell.setCellValue(sBuf.toString());
					} else if (value instanceof Painter || value instanceof java.awt.Image) {
						// Pictures are drawn once per cell element, anchored from the element's
						// first row and column to the end of its span.
						if (imageMap.get(cellElement.toString()) == null) {
							imageMap.put(cellElement.toString(), value);

							if(value instanceof ChartPainter){
								((ChartPainter)value).setModel(1);
							}
									
							HSSFClientAnchor hssfClientAnchor = new HSSFClientAnchor(0, 0, 0, 0, (short) column, row, (short) (column + columnSpan), row + rowSpan);
							if (value != null) {
								hssfClientAnchor.setAnchorType(2);

								// The image size is the summed width of the spanned columns and
								// height of the spanned rows, with one extra pixel each way in the
								// buffer; a barcode attribute takes precedence over painting the
								// value.
								Dimension2D elementSize = new DoubleDimension2D(columnWidthList.getRangeValue(column, column + columnSpan),
										rowHeightList.getRangeValue(row, row + rowSpan));

								BufferedImage bufferedImage = new BufferedImage((int) elementSize.getWidth() + 1,
										(int) elementSize.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
								Graphics2D g2d = bufferedImage.createGraphics();
								
								if(cellElement.getBarcodeAttr() != null) {
									cellElement.paintContent(g2d, elementSize.getWidth(), elementSize.getHeight());
								} else if (value instanceof Painter) {
									((Painter) value).paint(g2d, elementSize.getWidth(), elementSize.getHeight(), cellElement._getStyleWithoutClone());
								} else if (value instanceof java.awt.Image) {
									GraphHelper.paintImage(g2d, (int) elementSize.getWidth(), (int) elementSize.getHeight(), (java.awt.Image) value,
											cellElement._getStyleWithoutClone(),
											cellElement._getStyleWithoutClone().getImageLayout(), -1, -1);
								}
								bufferedImage.flush();
								g2d.dispose();

								// The PNG is added to the workbook and the returned picture index
								// is placed at the anchor.
								patriarch.createPicture(hssfClientAnchor, loadPicture(bufferedImage, wb));
							}
						}
					} else {
						if (value != null) {
							String text = value.toString();

							if (text != null) {
								if (text.startsWith("=")) {
									String content2 = text.substring(1);
									hssfCellList.add(hssfCell);
									hssfCellFormulaList.add(content2);
								} else if (text.length() > 0) {
									hssfCell.setCellType(HSSFCell.CELL_TYPE_STRING);
									text = Utils.replaceNewLineChar(text);
									hssfCell.setCellValue(text);
								}
							}
						}
					}
					// Each covered cell gets the HSSF style built from the element's own style,
					// shared with all equal styles through the cache.
					hssfCell.setCellStyle(createHSSFCellStyle(wb, cellElement._getStyleWithoutClone()));
				}
			}

			// Example: a cell at row 2, column 3 spanning 2 rows and 3 columns merges rows 2 to 3
			// and columns 3 to 5.
			if (rowSpan > 1 || columnSpan > 1) {
				Region mergeRegion = new Region(row, (short) column, row + rowSpan - 1, (short) (column + columnSpan - 1));

				hssfSheet.addMergedRegion(mergeRegion);
			}
		}

		for (int i = 0; i < floatElementExecuteHelperList.size(); i++) {
			FloatElementExecuteHelper floatElementExecuteHelper = (FloatElementExecuteHelper) floatElementExecuteHelperList.get(i);
			FloatElement floatElement = floatElementExecuteHelper.getFloatElement();

			Object value = floatElement.getValue();

			// Offsets scale each distance by the width of its column or height of its row into the
			// ranges 0 to 1022 and 0 to 255, so a left distance of 50 in a column 100 wide gives
			// 511; the helper's end column and end row are used minus one as the last cell
			// covered.
			HSSFClientAnchor hssfClientAnchor = new HSSFClientAnchor((int) (floatElement.getLeftDistance() * 1022.0 / columnWidthList
					.get(floatElement.getColumn())), (int) (floatElement.getTopDistance() * 255.0 / rowHeightList.get(floatElement
							.getRow())), (int) (floatElementExecuteHelper.getEndLeftDistance() * 1022.0 / columnWidthList
									.get(floatElementExecuteHelper.getEndColumn() - 1)), (int) (floatElementExecuteHelper.getEndTopDistance() * 255.0 / rowHeightList
											.get(floatElementExecuteHelper.getEndRow() - 1)), (short) floatElement.getColumn(), floatElement.getRow(), (short) (floatElementExecuteHelper
													.getEndColumn() - 1), floatElementExecuteHelper.getEndRow() - 1);

			if (value instanceof ShapePainter) {
				ShapePainter shapePainter = (ShapePainter) value;
				Style style = floatElement.getStyle();

				if (style == null) {
					FRContext frContext = FRContext.getFRContext();
					style = frContext.getDefaultValues().getStyle();
				}

				// A shape group gives the shape its own coordinate space inside the anchor.
				HSSFShapeGroup group = patriarch.createGroup(hssfClientAnchor);

				// Ratio between the anchor height in points and the group's vertical coordinate
				// span, which EscherGraphics needs to scale drawing.
				float verticalPointsPerPixel = (float) hssfClientAnchor.getAnchorHeightInPoints(hssfSheet)
						/ Math.abs((group.getY2() - group.getY1()));
				EscherGraphics g = new EscherGraphics(group, wb, Color.black, verticalPointsPerPixel);
				EscherGraphics2d g2d = new EscherGraphics2d(g);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				if (shapePainter instanceof LineShapePainter) {
					LineShapePainter lineShapePainter = (LineShapePainter) shapePainter;

					g2d.setPaint(style.getFRFont().getForeground());

					// A positive arrow is drawn from bottom-left to top-right of the group,
					// otherwise from top-left to bottom-right.
					if (lineShapePainter.isPositiveArrow()) {
						g2d.drawLine(group.getX1(), group.getY2(), group.getX2(), group.getY1());
					} else {
						g2d.drawLine(group.getX1(), group.getY1(), group.getX2(), group.getY2());
					}
				} else if (shapePainter instanceof OvalShapePainter) {
					// Ovals and, below, all other shapes are filled with the background first and
					// then outlined in the font's foreground colour.
					applyBackgroundToGraphic2d(g2d, style.getBackground());
					g2d.fillOval(group.getX1(), group.getY1(), (group.getX2() - group.getX1()), (group.getY2() - group.getY1()));
					g2d.setPaint(style.getFRFont().getForeground());
					g2d.drawOval(group.getX1(), group.getY1(), (group.getX2() - group.getX1()), (group.getY2() - group.getY1()));
				} else {
					applyBackgroundToGraphic2d(g2d, style.getBackground());
					g2d.fillRect(group.getX1(), group.getY1(), (group.getX2() - group.getX1()), (group.getY2() - group.getY1()));
					g2d.setPaint(style.getFRFont().getForeground());
					g2d.drawRect(group.getX1(), group.getY1(), (group.getX2() - group.getX1()), (group.getY2() - group.getY1()));
				}

				g2d.dispose();
			} else if (value instanceof String) {
				String text = (String) value;
				Style style = floatElement.getStyle();

				if (style == null) {
					FRContext frContext = FRContext.getFRContext();
					style = frContext.getDefaultValues().getStyle();
				}

				HSSFTextbox textbox1 = patriarch.createTextbox(hssfClientAnchor);

				// Text boxes are white unless the style has a ColorBackground; other background
				// kinds also give white.
				Color fillColor = Color.white;
				Background background = style.getBackground();

				if (background != null && background instanceof ColorBackground) {
					fillColor = ((ColorBackground) background).getColor();
				}

				textbox1.setFillColor(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue());

				HSSFRichTextString hssfRichTextString = new HSSFRichTextString(text);
				// The whole string uses one font built from the style.
				hssfRichTextString.applyFont(createHSFFFont(wb, style.getFRFont()));
				textbox1.setString(hssfRichTextString);
			} else if (value instanceof java.awt.Image) {
				java.awt.Image image = (java.awt.Image) value;

				// Images are converted to a BufferedImage and stored as PNG pictures.
				if (image != null) {
					hssfClientAnchor.setAnchorType(2);
					patriarch.createPicture(hssfClientAnchor, loadPicture(convertToBufferedImage(image), wb));
				}
			} else if (value instanceof Chart) {
				// Charts are painted at the floating element's own size rather than its anchor
				// size.
				if(value instanceof ChartPainter){
					((ChartPainter)value).setModel(1);
				}
				Painter chartP = (Painter) value;

				if (chartP != null) {
					hssfClientAnchor.setAnchorType(2);

					Dimension2D floatElementSize = floatElement.getSize();

					BufferedImage bufferedImage = new BufferedImage((int) floatElementSize.getWidth() + 1,
							(int) floatElementSize.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = bufferedImage.createGraphics();
					chartP.paint(g2d, floatElementSize.getWidth(), floatElementSize.getHeight(), floatElement.getStyle());
					bufferedImage.flush();
					g2d.dispose();

					patriarch.createPicture(hssfClientAnchor, loadPicture(bufferedImage, wb));
				}
			}
		}

		// Row heights are applied after all cells, scaled by 15.74, so a height of 20 gives 314.8,
		// cut to 314 by the cast.
		for (int i = 0; i <= rowLastIndex; i++) {
			hssfRow = hssfSheet.createRow((short) i);
			hssfRow.setHeight((short) (rowHeightList.get(i) * 15.74d));
		}

		// 在末行之后多补200行并设置行高
		int lastRow = newReport.getLastRow() + 200;

		// Only rows not yet present are created, so heights already set are kept; with a last row
		// of 10 the loop covers rows 0 to 209.
		for (int i = 0; i < lastRow; i++) {
			HSSFRow tmpHSSFRow = hssfSheet.getRow(i);

			if (tmpHSSFRow == null) {
				tmpHSSFRow = hssfSheet.createRow((short) i);
				tmpHSSFRow.setHeight((short) (rowHeightList.get(i) * 15.74d));
			}
		}
	}

	/**
	 * Returns a palette index for an AWT colour, treating null as white; an exact match at or
	 * below colorIndex is reused, while a missing colour or a match above that counter, in a slot
	 * a later colour may overwrite, is written into the next slot. If the palette is full, the
	 * exact colour is searched again and, failing that, the closest palette colour is used.
	 */
	public short getNearestColor(HSSFWorkbook wb, Color awtColor) {
		if (awtColor == null) {
			awtColor = Color.WHITE;
		}

		HSSFPalette hssfPalette = wb.getCustomPalette();

		HSSFColor hssfColor = hssfPalette.findColor((byte) awtColor.getRed(), (byte) awtColor.getGreen(), (byte) awtColor.getBlue());

		if (hssfColor == null || hssfColor.getIndex() > colorIndex) {
			// Example: from 8, the first new colour goes to index 9 and the next to 10.
			colorIndex++;
			try {
				hssfPalette.setColorAtIndex(colorIndex, (byte) awtColor.getRed(), (byte) awtColor.getGreen(), (byte) awtColor.getBlue());
			} catch (RuntimeException e) {
				// 调色板已满，下面取最接近的颜色
			}
			hssfColor = hssfPalette.findColor((byte) awtColor.getRed(), (byte) awtColor.getGreen(), (byte) awtColor.getBlue());
			if (hssfColor == null) {
				hssfColor = hssfPalette.findSimilarColor((byte) awtColor.getRed(), (byte) awtColor.getGreen(), (byte) awtColor.getBlue());
			}
		}

		return hssfColor.getIndex();
	}

	/**
	 * Builds the left, centre and right header sections from the report's three element lists,
	 * passing HSSFHeader's date, time, page and page-count codes.
	 */
	private void applyReportHFHeader(ReportHF reportHF, HSSFHeader header) {
		header.setLeft(createHFString(reportHF.getLeftList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
		header.setCenter(createHFString(reportHF.getCenterList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
		header.setRight(createHFString(reportHF.getRightList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
	}

	/**
	 * Same as the header, using HSSFFooter's codes.
	 */
	private void applyReportHFFooter(ReportHF reportHF, HSSFFooter footer) {
		footer.setLeft(createHFString(reportHF.getLeftList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
		footer.setCenter(createHFString(reportHF.getCenterList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
		footer.setRight(createHFString(reportHF.getRightList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
	}

	/**
	 * Concatenates the code string for one header or footer section; only TextHFElement instances
	 * contribute, each adding a font code with name and style, a size code and a space before its
	 * content. A font style other than plain, bold, italic or bold italic gives an empty style
	 * name.
	 */
	private String createHFString(List list, String date, String time, String pageNumber, String numberOfPages) {
		StringBuffer hfBuf = new StringBuffer();

		for (int i = 0; i < list.size(); i++) {
			HFElement hfElement = (HFElement) list.get(i);

			if (hfElement instanceof TextHFElement) {
				FRFont frFont = ((TextHFElement) hfElement).getFRFont();
				String fontStyle = "";

				if (frFont.getStyle() == Font.PLAIN) {
					fontStyle = "Plain";
				} else if (frFont.getStyle() == Font.BOLD) {
					fontStyle = "Bold";
				} else if (frFont.getStyle() == Font.ITALIC) {
					fontStyle = "Italic";
				} else if (frFont.getStyle() == (Font.BOLD | Font.ITALIC)) {
					fontStyle = "Bold Italic";
				}

				hfBuf.append(HSSFHeader.font(frFont.getName(), fontStyle));
				hfBuf.append(HSSFHeader.fontSize((short) frFont.getSize()));

				hfBuf.append(" ");

				// Exact class checks, so a subclass matches only its own branch; they run only for
				// objects that passed the TextHFElement test above.
				if (hfElement.getClass().equals(TextHFElement.class)) {
					hfBuf.append(((TextHFElement) hfElement).getText());
				} else if (hfElement.getClass().equals(DateHFElement.class)) {
					hfBuf.append(date);
				} else if (hfElement.getClass().equals(TimeHFElement.class)) {
					hfBuf.append(time);
				} else if (hfElement.getClass().equals(PageNumberHFElement.class)) {
					hfBuf.append(pageNumber);
				} else if (hfElement.getClass().equals(NumberOfPageHFElement.class)) {
					hfBuf.append(numberOfPages);
				} else if (hfElement.getClass().equals(NewLineHFElement.class)) {
					// 换行元素不输出内容
				}	
			}
		}

		return hfBuf.toString();
	}

	/**
	 * Returns a cached HSSF style for a report Style, with null using one lazily built default
	 * from Style.DEFAULT_STYLE; the lookup scans keys with Style.equals, so equal but distinct
	 * Style objects share a single workbook style.
	 */
	private HSSFCellStyle createHSSFCellStyle(HSSFWorkbook wb, Style style) {
		if (style == null) {
			if (defaultHSSFCellStyle == null) {
				defaultHSSFCellStyle = wb.createCellStyle();
				executeHSSFCellStyle(wb, defaultHSSFCellStyle, Style.DEFAULT_STYLE);
			}

			return defaultHSSFCellStyle;
		}

		HSSFCellStyle hssfCellStyle = null;
		Enumeration keys = hssfCellStyleHash.keys();

		while (keys.hasMoreElements()) {
			Object nextObj = keys.nextElement();

			if (style.equals(nextObj)) {
				hssfCellStyle = (HSSFCellStyle) hssfCellStyleHash.get(nextObj);

				break;
			}
		}

		if (hssfCellStyle == null) {
			hssfCellStyle = wb.createCellStyle();
			executeHSSFCellStyle(wb, hssfCellStyle, style);
			hssfCellStyleHash.put(style, hssfCellStyle);
		}

		return hssfCellStyle;
	}

	/**
	 * Copies format, font, borders, wrap, rotation, alignment and background from a report Style
	 * onto an HSSF style.
	 */
	private void executeHSSFCellStyle(HSSFWorkbook wb, HSSFCellStyle hssfCellStyle, Style style) {
		Format format = style.getFormat();

		if (format != null) {
			if (format instanceof DecimalFormat) {
				String pattern = ((DecimalFormat) format).toPattern();
				int index = 0;
				// Scientific patterns gain an explicit plus sign after the first E, so 0.00E0
				// becomes 0.00E+0.
				if(pattern != null &&  (index = pattern.indexOf('E')) >= 0) {
					pattern = pattern.substring(0, index) + "E+" + pattern.substring(index + 1);
				}
				// getFormat registers the pattern in the workbook's format table when it is new
				// and returns its index.
				hssfCellStyle.setDataFormat(getHSSFDataFormat(wb).getFormat(pattern));
			} else if (format instanceof SimpleDateFormat) {
				hssfCellStyle.setDataFormat(getHSSFDataFormat(wb).getFormat(((SimpleDateFormat) format).toPattern()));
			}
		}

		HSSFFont hssfFont = createHSFFFont(wb, style.getFRFont());

		if (hssfFont != null) {
			hssfCellStyle.setFont(hssfFont);
		}

		// Each border colour goes through getNearestColor, so a null colour is treated as white.
		hssfCellStyle.setBorderTop(getMapHSSFBorder(style.getBorderTop()));
		hssfCellStyle.setTopBorderColor(getNearestColor(wb, style.getBorderTopColor()));

		hssfCellStyle.setBorderLeft(getMapHSSFBorder(style.getBorderLeft()));
		hssfCellStyle.setLeftBorderColor(getNearestColor(wb, style.getBorderLeftColor()));

		hssfCellStyle.setBorderBottom(getMapHSSFBorder(style.getBorderBottom()));
		hssfCellStyle.setBottomBorderColor(getNearestColor(wb, style.getBorderBottomColor()));

		hssfCellStyle.setBorderRight(getMapHSSFBorder(style.getBorderRight()));
		hssfCellStyle.setRightBorderColor(getNearestColor(wb, style.getBorderRightColor()));

		// Text wraps only when the text style is 0.
		hssfCellStyle.setWrapText(style.getTextStyle() == 0);
		hssfCellStyle.setRotation((short) style.getRotation());

		// Alignment codes 2, 0 and 4 map to left, centre and right, and below 1, 0 and 3 map to
		// top, centre and bottom; any other code keeps the style's default.
		if (style.getHorizontalAlignment() == 2) {
			hssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		} else if (style.getHorizontalAlignment() == 0) {
			hssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		} else if (style.getHorizontalAlignment() == 4) {
			hssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		}

		if (style.getVerticalAlignment() == 1) {
			hssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		} else if (style.getVerticalAlignment() == 0) {
			hssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		} else if (style.getVerticalAlignment() == 3) {
			hssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
		}

		Background background = style.getBackground();

		if (background != null) {
			// A colour background fills solid with the colour as both foreground and background; a
			// pattern background uses fill pattern 16 with its own two colours.
			if (background instanceof ColorBackground) {
				ColorBackground colorBackground = (ColorBackground) background;
				hssfCellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
				hssfCellStyle.setFillForegroundColor(getNearestColor(wb, colorBackground.getColor()));
				hssfCellStyle.setFillBackgroundColor(getNearestColor(wb, colorBackground.getColor()));
			} else if (background instanceof PatternBackground) {
				PatternBackground patternBackground = (PatternBackground) background;
				hssfCellStyle.setFillPattern((short) 16);
				hssfCellStyle.setFillBackgroundColor(getNearestColor(wb, patternBackground.getBackground()));
				hssfCellStyle.setFillForegroundColor(getNearestColor(wb, patternBackground.getForeground()));
			}
		}
	}

	/**
	 * Returns the HSSF font for a font, creating and caching one per equal font; null gives null,
	 * and the caller then leaves the style's font unset. The attributes are reapplied on every
	 * call, cache hits included.
	 */
	private HSSFFont createHSFFFont(HSSFWorkbook wb, Font font) {
		if (font == null) {
			return null;
		}

		HSSFFont hssfFont = null;
		Enumeration keys = hssfFontHash.keys();

		while (keys.hasMoreElements()) {
			Object nextObj = keys.nextElement();

			if (font.equals(nextObj)) {
				hssfFont = (HSSFFont) hssfFontHash.get(nextObj);

				break;
			}
		}

		if (hssfFont == null) {
			hssfFont = wb.createFont();
			hssfFontHash.put(font, hssfFont);
		}
		
		// Height in twentieths of a point from size times three quarters in integer arithmetic:
		// size 12 gives 12*20*3/4 = 180.
		hssfFont.setFontHeight((short) (font.getSize() * 20 * 3 / 4));
		hssfFont.setFontName(font.getName());

		if (font.isBold()) {
			hssfFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		} else {
			hssfFont.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
		}

		if (font.isItalic()) {
			hssfFont.setItalic(true);
		} else {
			hssfFont.setItalic(false);
		}

		if (font instanceof FRFont) {
			FRFont frFont = (FRFont) font;
			Color foreground = frFont.getForeground();
			hssfFont.setColor(getNearestColor(wb, foreground));

			if (frFont.isStrikethrough()) {
				hssfFont.setStrikeout(true);
			}


			// The underline's line size picks none, single or double; any other size leaves the
			// underline as it was.
			int underLineSize = GraphHelper.getLineStyleSize(frFont.getUnderline());

			if (underLineSize == 0) {
				hssfFont.setUnderline(HSSFFont.U_NONE);
			} else if (underLineSize == 1) {
				hssfFont.setUnderline(HSSFFont.U_SINGLE);
			} else if (underLineSize == 2) {
				hssfFont.setUnderline(HSSFFont.U_DOUBLE);
			}
		}

		return hssfFont;
	}

	/**
	 * Creates the workbook's data-format table on first use and reuses it for the rest of the
	 * export.
	 */
	private HSSFDataFormat getHSSFDataFormat(HSSFWorkbook wb) {
		if (format == null) {
			format = wb.createDataFormat();
		}

		return format;
	}

	// 边框线型编号1-13与Excel一一对应，其余视为无边框
	private short getMapHSSFBorder(int border) {
		// Example: 7 returns 7, while 0, 14 or -1 return 0.
		if (border == 1) {
			return 1;
		} else if (border == 2) {
			return 2;
		} else if (border == 3) {
			return 3;
		} else if (border == 4) {
			return 4;
		} else if (border == 5) {
			return 5;
		} else if (border == 6) {
			return 6;
		} else if (border == 7) {
			return 7;
		} else if (border == 8) {
			return 8;
		} else if (border == 9) {
			return 9;
		} else if (border == 10) {
			return 10;
		} else if (border == 11) {
			return 11;
		} else if (border == 12) {
			return 12;
		} else if (border == 13) {
			return 13;
		} else {
			return 0;
		}
	}

	/**
	 * Sets the fill paint for a shape: none for a null background, the colour of a
	 * ColorBackground, and white for any other background type.
	 */
	private void applyBackgroundToGraphic2d(EscherGraphics2d g2d, Background background) {
		if (background == null) {
			g2d.setPaint(null);
		} else if (background instanceof ColorBackground) {
			ColorBackground colorBackground = (ColorBackground) background;
			g2d.setPaint(colorBackground.getColor());
		} else {
			g2d.setPaint(Color.white);
		}
	}

	/**
	 * Encodes the image as PNG in memory and adds it to the workbook, returning the picture index
	 * that createPicture anchors; the byte stream is closed even when encoding fails.
	 */
	private int loadPicture(BufferedImage bufferedImage, HSSFWorkbook wb) throws IOException {
		ByteArrayOutputStream bos = null;
		int pictureIndex;

		try {
			bos = new ByteArrayOutputStream();
			BaseUtils.writeImage(bufferedImage, "png", bos);
			pictureIndex = wb.addPicture(bos.toByteArray(), HSSFWorkbook.PICTURE_TYPE_PNG);
		} finally {
			if (bos != null) {
				bos.flush();
				bos.close();
			}
		}

		return pictureIndex;
	}

	/**
	 * BufferedImages are returned as they are; other images are first waited for so their width
	 * and height are known, then drawn onto a new ARGB image of that size.
	 */
	private BufferedImage convertToBufferedImage(java.awt.Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}

		GraphHelper.waitForImage(image);

		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);

		BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) bufferedImage.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		bufferedImage.flush();
		g2d.dispose();

		return bufferedImage;
	}
	
	/**
	 * Builds a display value for a cell: a Formula is replaced by its result, numbers are scaled
	 * by the style's scale as in the cell loop, and when the style has a format the formatted text
	 * replaces displayValue before WriteProcessor combines value and display text.
	 */
	private Object dealwithDisplayValue(CellElement cellElement, Object value, String displayValue) {
		Object cvValue = value;
		Format format = cellElement.getStyle().getFormat();
		if(value instanceof Formula) {
			cvValue = ((Formula)value).getResult();
		}
		if(cvValue instanceof Number) {
			try {
				double doubleValue = ((Number) cvValue).doubleValue();
				double scale = Double.valueOf(cellElement.getStyle().getScale());
				if(!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
					BigDecimal d = BigDecimal.valueOf(doubleValue);
					d = d.multiply(BigDecimal.valueOf(scale));
					doubleValue = d.doubleValue();
				}
				cvValue = doubleValue;			
			}catch(Exception exp) {
				
			}			
		}

		if (format != null) {
			displayValue = PaintUtil.valueToText(cvValue, format);
		}
		cvValue = WriteProcessor.dealwithDisplayValue(cvValue, displayValue);
		
		return cvValue;
	}
}
