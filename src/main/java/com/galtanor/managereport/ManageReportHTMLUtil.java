/*
 * Renders a Report as an HTML fragment: an outer layout table, one grid table whose colgroup is
 * sized from the column widths, one td per cell element or empty slot, and a style block of
 * generated CSS classes. writeReport fetches the session's parameters and calls writeJSReport,
 * which sorts the cell elements row first and walks them. For each element it opens rows, pads
 * gaps with blank cells, and hands the element to paramCellElementToTDBuf or cellElementToTDBuf.
 * Two byte grids and a Style-to-index map are shared across that walk: the grids track emitted
 * slots and frozen border coverage, and the map numbers the CSS classes written at the end.
 * Data-area cells take their values from the ReportCell list rather than from the element.
 */
package com.galtanor.managereport;

import bof.complexreport.base.ColumnRow;
import bof.complexreport.base.FRFont;
import bof.complexreport.base.Style;
import bof.complexreport.base.background.Background;
import bof.complexreport.base.background.ColorBackground;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.ReportGUIAttr;
import bof.complexreport.report.cellElement.CellEditorDef;
import bof.complexreport.report.cellElement.CellGUIAttr;
import bof.complexreport.report.cellElement.ComboBoxCellEditorDef;
import bof.complexreport.report.cellElement.DateCellEditorDef;
import bof.complexreport.report.cellElement.FileCellEditorDef;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.cellElement.NumberCellEditorDef;
import bof.complexreport.report.cellElement.ParamLinkCellEditorDef;
import bof.complexreport.report.cellElement.TextCellEditorDef;
import bof.complexreport.report.cellElement.TextFormat;
import bof.complexreport.report.core.ReportCoreConstants;
import bof.complexreport.report.core.paint.PaintUtil;
import bof.complexreport.report.core.util.CellElementComparator;
import bof.complexreport.report.io.core.IOHelper;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.painter.BiasTextPainter;
import bof.complexreport.util.Utils;
import bof.complexreport.web.core.HTMLWriterUtils;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.managereport.freereport.GaltaNorReportParameter;
import com.galtanor.managereport.frozen.FrozenTableHeadPosition;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.AttributeBinding;
import com.galtanor.managereport.metricreport.DynamicDimBinding;
import com.galtanor.managereport.metricreport.ExtendAttributeBinding;
import com.galtanor.managereport.metricreport.ExtendMetricBinding;
import com.galtanor.managereport.metricreport.MetricBinding;
import com.galtanor.managereport.metricreport.ParamBinding;
import com.galtanor.managereport.metricreport.ReportCell;
import com.galtanor.managereport.metricreport.reportinfo.ReportInfo;
import com.galtanor.metadata.DataFormatBO;

import java.awt.Color;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManageReportHTMLUtil
{

    /**
     * Every member is static, so the private constructor only blocks instantiation.
     */
    private ManageReportHTMLUtil()
    {}

    /**
     * One formatter instance serves every call; cellElementToTDBuf uses it to format dates,
     * strings and numbers according to each cell's data format.
     */
    private static DataFormatBO bo = new DataFormatBO();
    
	/**
	 * Appends the whole sheet markup to sb. Every id carries reportIndex (sheet-N, fD-N,
	 * editorDIV-N), so several sheets can share one page. Below the grid it adds a 200-pixel
	 * status row and a popup menu div.
	 */
	public static void writeReport(StringBuffer sb, Report report,
			int reportIndex,String sessionID,List<ReportCell> datas)
	{
		// The session's parameters; they are used only to resolve the id and name of parameter
		// cells.
		List<Param> paramList=ManageReportService.getInstance().getParams(sessionID);
		
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"table-layout:fixed;height:100%;width:100%;\">");
		sb.append("<tbody>");
		sb.append("<tr height=\"100%\">");
		sb.append("<td valign=\"top\"><div id=\"sheet-" + reportIndex
				+ "\" class=\"sheet\" style=\"width:100%;height:100%\">");
		writeJSReport(sb, report, reportIndex,paramList,datas);
		sb.append("<div id=\"fD-" + reportIndex + "\" class=\"fD\">");
		sb.append("</div>");
		sb
				.append("<div style=\"position:absolute;visibility:hidden;z-index:4\" id=\"editorDIV-"
						+ reportIndex + "\"></div>");
		sb.append("</div></td></tr><tr height=\"200\"><td><div id=\"_statusContent\" style=\" width:100%;height:200;\"></div></td>");
		sb.append("</tr>");
		sb.append("</tbody></table>");
		sb
				.append("<div id=\"poupMenuDIV\" style=\"z-index:3;visibility:visible\"></div>");
	}

	/**
	 * Emits the grid table and its style block. Elements are visited in row-major order while
	 * exactly one tr is open at a time, and each row is padded with blank tds up to lastColumn
	 * before it is closed.
	 */
	@SuppressWarnings("rawtypes")
	private static void writeJSReport(StringBuffer sb, Report report, int reportIndex,
			List<Param> paramList,List<ReportCell> datas)
	{
		int lastColumn = report.getLastColumn();
		int frozenColumn = 0;
		int frozenRow = 0;
		// Without a frozen position both counts stay 0, and the table keeps border-collapse. Any
		// frozen row or column marks the table isFrozen and drops collapse.
		FrozenTableHeadPosition frozenPosition=report.getFrozenTableHeadPosition();
		if(frozenPosition!=null){
			frozenColumn=frozenPosition.getColumn();
			frozenRow=frozenPosition.getRow();
		}
		// The span and the table both get the summed column width, so the fixed-layout colgroup
		// fits exactly. For example, widths 80, 60 and 100 give 240px.
		int width = 0;
		for (int i = 0; i <= lastColumn; i++)
		{
			width += report.getColumnWidth(i);
		}
		
		sb.append("<span id=cusspan style=\"border-bottom-color:#C0C0C0;border-bottom-style:solid;border-bottom-width:1px;border-right-color:#C0C0C0;border-right-style:solid;border-right-width:1px;");
		sb.append("width:" + width + "px;\">");
		
		sb.append("<table id=" + "table-" + reportIndex);
		if (frozenColumn == 0 && frozenRow == 0)
			sb.append(" style=\"TABLE-LAYOUT:fixed;overflow:hidden;BORDER-COLLAPSE:collapse;");
		else
		{
			sb.append(" isFrozen=\"true\" style=\"TABLE-LAYOUT:fixed;overflow:hidden;");
		}
		sb.append("width:" + width + "px;\""); 
		sb.append(" cellSpacing=\"0\" cellPadding=\"0\">");
		sb.append("<colgroup>");
		
		for (int i = 0; i <= lastColumn; i++)
		{
			sb
					.append("<col style=\"width:" + report.getColumnWidth(i)
							+ "px\">");
		} 
		
		sb.append("</colgroup>");
		if (frozenColumn == 0 && frozenRow == 0)
			sb.append("<tbody>");
		else
			sb.append("<tbody class=\"frozenGrid\">");
		
		// Maps each distinct Style to its class number. The default style is preassigned 0, and
		// every new style gets the map size at insertion, so numbers stay dense: 1, 2, 3 and so
		// on.
		Map<Style, Integer> styleList = new HashMap<Style, Integer>();
		styleList.put(Style.DEFAULT_STYLE, 0);
		
		int count = report.getCellElementCount(); 
		CellElement[] cellElementArray=new CellElement[count];
		for (int i = 0; i < count; i++)
		{
			cellElementArray[i] = (CellElement) report.getCellElement(i);
		}
		// The walk below assumes every element of row r comes before any element of row r+1, and
		// elements within a row come left to right, so td order matches column order.
		Arrays.sort(cellElementArray, CellElementComparator
				.getRowFirstComparator());
		
		int lastRow = report.getLastRow();
		// planar[r][c] becomes 1 once a slot has a td or is covered by a span, so padding never
		// duplicates a slot under a rowSpan or colSpan. styleCalculator marks slots covered by
		// cells that received explicit frozen border widths.
		byte[][]  planar=new byte[lastRow+1][]; 
		byte[][] styleCalculator=new byte[lastRow+1][];
		for(int i=0;i<planar.length;i++){
			byte[] linear =new byte[lastColumn+1];
			byte[] linear2 =new byte[lastColumn+1];
			for(int j=0;j<linear.length;j++){
				linear[j]=0;
				linear2[j]=0;
			}
			planar[i]=linear;
			styleCalculator[i]=linear2;
		}
		
		// Index of the currently open tr, or -1 before any row is opened.
		int lastRowPainted = -1;
		for (int i = 0; i < count; i++)
		{
			CellElement ce=cellElementArray[i]; 
			int ceRowIndex=ce.getRow();
			int ceColumnIndex=ce.getColumn();
			int ceRowSpan=ce.getRowSpan();
			int ceColumnSpan=ce.getColumnSpan();
			 
			// Elements whose span would leave the grid are logged and skipped. For example, with
			// lastRow 9, an element at row 8 with rowSpan 3 ends at row 10 and is rejected.
			if (!(ceRowIndex < 0 || ceRowIndex + ceRowSpan - 1 >= lastRow + 1 || ceColumnIndex < 0 ||
					ceColumnIndex + ceColumnSpan - 1 >= lastColumn + 1))
			{ 
				if (lastRowPainted < ceRowIndex)
				{
					// The first element opens rows 0 through its own row. Earlier rows are padded
					// and closed, and the last one is left open. For example, a first element at
					// row 2 gives delta 3: rows 0 and 1 are closed as blanks and row 2 stays open.
					if (lastRowPainted == -1)
					{ 
						int delta=ceRowIndex - lastRowPainted; 
						for (int di = 0; di < delta; di++)
						{
							// The row index equals di here because lastRowPainted is -1.
							double rowHeight = report.getRowHeight(di);
							sb.append("<tr style=\"height:");
							sb.append(rowHeight + "px;\"");
							if (di == delta - 1)
								sb.append(" >");
							else
							{ 
								sb.append(" >");
								
								fillBlankTD(sb, planar, di, lastColumn, reportIndex,frozenColumn,frozenRow);
								sb.append("</tr>"); 
							}
						}
					} 
					else
					{
						
						// Closes the open row by padding its remaining unmarked slots through
						// lastColumn.
						fillBlankTD(sb, planar, lastRowPainted, lastColumn, reportIndex,frozenColumn,frozenRow);
						sb.append("</tr>"); 
						
						// Opens rows lastRowPainted+1 through ceRowIndex. For example, if row 3
						// was open and the next element is on row 6, rows 4 and 5 are padded and
						// closed, and row 6 is left open.
						int delta=ceRowIndex - lastRowPainted; 
						for (int di = 1; di <= delta; di++)
						{
							int r=lastRowPainted + di;
							double rowHeight =report.getRowHeight((r));
							sb.append("<tr style=\"height:");
							sb.append(rowHeight + "px;\"");
							if (di == delta)
								sb.append(" >");
							else
							{
								sb.append(" >");
								
								fillBlankTD(sb, planar, r, lastColumn, reportIndex,frozenColumn,frozenRow);
								sb.append("</tr>");
							} 
						}
					} 
					lastRowPainted = ceRowIndex;
				}
				
				// Pads the unmarked slots left of this element first, keeping tds in column order.
				fillBlankTD(sb, planar, ceRowIndex, ceColumnIndex - 1, reportIndex,frozenColumn,frozenRow);
				
				// Marks the element's full span before any later padding runs, so rows below skip
				// the slots its rowSpan covers.
				fillContentTD(planar, ceRowIndex, ceColumnIndex, ceRowSpan, ceColumnSpan);
				 
				// GaltaNorReportParameter values write no td, but their slots are already marked,
				// so no blank fills them either.
				if (ce.getValue() instanceof ParamBinding)
					sb.append(paramCellElementToTDBuf(ce,report, reportIndex,
							styleList,frozenColumn,frozenRow,styleCalculator,paramList));
				else if(ce.getValue() instanceof GaltaNorReportParameter){
					//Do nothing
				}else 
					sb.append(cellElementToTDBuf(ce,report, reportIndex,
							styleList,frozenColumn,frozenRow,styleCalculator,datas));
				 
				// After the last element, its row is closed and blank trs are added. One is added
				// for each further row the element spans, then enough to reach lastRow. For
				// example, lastRow 9 with the element at row 5 and rowSpan 2 adds 1 and then 3
				// rows. With no elements, the body stays empty.
				if (i == count - 1)
				{
					
					fillBlankTD(sb, planar, ceRowIndex,lastColumn, reportIndex,frozenColumn,frozenRow);
					sb.append("</tr>");
					
					int rowSpan=ce.getRowSpan();
					for (int ri = 1; ri < rowSpan; ri++)
					{
						fillBlankTR(sb, report.getRowHeight(ri + ceRowIndex));
					}
					
					int delta=lastRow + 1 - ce.getRow() - ce.getRowSpan();
					for (int ri = delta; ri > 0; ri--)
					{
						fillBlankTR(sb, report.getRowHeight(lastRow - ri));
					}
				}
			} 
			else
			{ 
				FRCoreContext.log(ce + " out of Range!");
			}
		} 
		sb.append("</tbody>");
		sb.append("</table>");
		sb.append("</span>"); 
		// Must follow the walk, because the cell writers fill styleList as they go. Each rule's
		// selector .sN-k matches the class attributes the cell writers emit.
		sb.append("<style type='text/css'>\n"); 
		Iterator iter=styleList.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry=(Map.Entry)iter.next();
			sb.append(".s" + reportIndex + "-" + entry.getValue() + "{");
			sb.append(convertStyleToString((Style) entry.getKey()));
			sb.append("}\n");
		} 
		sb.append("</style>");
	} 
	
	/**
	 * Emits a blank td for every unmarked slot of row from column 0 through column inclusive,
	 * marking each one. A negative row or column does nothing, which covers elements in column 0.
	 * Frozen marker classes follow the same rules as appendFrozenStyle.
	 */
	private static void fillBlankTD(StringBuffer sb, byte[][] planar,
			int row, int column, int sheetIndex,int frozenColumn,int frozenRow)
	{
		
		if ((column < 0) || (row < 0))
		{
			return;
		}
		
		for (int startColumn = 0; startColumn <= column; startColumn++)
		{
			if (planar[row][startColumn]== 0)
			{
				planar[row][startColumn] = 1;
				StringBuffer frozenClass = new StringBuffer();
				if (frozenRow > 0 && frozenRow > row)
				{
					frozenClass.append(" scrollColThead");
				}
				if (frozenColumn > 0 && frozenColumn > startColumn)
				{
					frozenClass.append(" scrollRowThead");
				}
				if (frozenRow > row && frozenColumn > startColumn)
				{
					frozenClass.append(" scrollCR");
				}
				sb.append(
						"<td" + " id=\"" + new ColumnRow(startColumn, row)
								+ "-" + sheetIndex + "\"" + " class=\"cD" + frozenClass + "\"" + ">&nbsp;")
						.append("</td>");
			} 
		} 
	}
	
	/**
	 * Writes an empty self-closing row. A zero height also hides the row with display:none.
	 */
	private static void fillBlankTR(StringBuffer sb, double rowHeight)
	{
		sb.append("<tr style=\"height:");
		sb.append(rowHeight + "px;");
		if (rowHeight == 0) sb.append("display:none;");
		sb.append("\" />");
	}
	
	/**
	 * Marks the span rectangle as occupied. Bounds rely on the caller's range check.
	 */
	private static void fillContentTD(byte[][] planar, int row, int column,
			int rowSpan, int columnSpan)
	{
		for (int r = 0; r < rowSpan; r++)
			for (int c = 0; c < columnSpan; c++)
				planar[r + row][c + column] = 1;
	}
	
	/**
	 * Builds the CSS declarations for one style class: alignment, the four borders, wrapping,
	 * font, background and indents. Text style 0 wraps; any other value disables wrapping.
	 */
	private static StringBuffer convertStyleToString(Style style)
	{
		StringBuffer sBuf = new StringBuffer();
		
		sBuf.append("overflow:hidden;");
		sBuf.append("text-align:");
		sBuf.append(numberAlignToCSSAlign(style.getHorizontalAlignment(), false));
		sBuf.append(";");
		
		sBuf.append("vertical-align:");
		sBuf.append(numberAlignToCSSAlign(style.getVerticalAlignment(), true));
		sBuf.append(";");
		
		// border types: 1 top, 2 left, 3 bottom, 4 right
		sBuf.append(createCSSBorder(1, style.getBorderTop(),
				style.getBorderTopColor()));
		sBuf.append(createCSSBorder(2, style
				.getBorderLeft(), style.getBorderLeftColor()));
		sBuf.append(createCSSBorder(3, style
				.getBorderBottom(), style.getBorderBottomColor()));
		sBuf.append(createCSSBorder(4, style
				.getBorderRight(), style.getBorderRightColor()));
		 
		if (style.getTextStyle() == 0)
		{
			sBuf.append("word-wrap:break-word;");
		}
		else
		{
			sBuf.append("white-space:nowrap;");
		}
	 
		FRFont frFont = style.getFRFont();
		sBuf.append(IOHelper.createCSSFont(frFont));
		 
		// Only a non-white color background produces a rule. White and other background kinds
		// leave the cell unpainted by the class.
		Background bg = style.getBackground();
		if (bg instanceof ColorBackground)
		{
			ColorBackground cbg = (ColorBackground) bg;
			if (!cbg.getColor().equals(Color.white))
			{
				sBuf.append("background:");
				sBuf.append(Utils.javaColorToCSSColor(cbg.getColor()));
				sBuf.append(";");
			}
		}
		 
		if (style.getLeftIndent() > 0)
		{
			sBuf.append("padding-left:").append(style.getLeftIndent()).append(
					"px;");
		}
		
		if (style.getRightIndent() > 0)
		{
			sBuf.append("padding-right:").append(style.getRightIndent()).append(
					"px;");
		}
		return sBuf;
	}
	
	/**
	 * Maps alignment codes: 0 is center horizontally or middle vertically, 1 is top, 2 is left, 3
	 * is bottom, and 4 or any other value gives right.
	 */
	private static String numberAlignToCSSAlign(int number, boolean isVertical)
	{
		if (number == 0)
		{
			if (isVertical)
				return "middle";
			else
				return "center";
		}
		else if (number == 1)
		{
			return "top";
		}
		else if (number == 2)
		{
			return "left";
		}
		else if (number == 3)
		{
			return "bottom";
		}
		else if (number == 4)
		{
			return "right";
		}
		return "right";
	}
	
	/**
	 * A border style of 0 is replaced by a gray grid line. Each cell draws only its own top and
	 * left lines, so neighbours form the grid without doubled lines, while the wrapper span draws
	 * the outer bottom and right edges.
	 */
	private static String createCSSBorder(int borderType, int borderStyle,
			Color color)
	{
		if (borderStyle == 0)
		{
			// bottom and right borders get no default grid line
			if (borderType == 3
					|| borderType == 4)
				return IOHelper.createCSSBorder(borderType, 0, "#C0C0C0");
			else
				return IOHelper.createCSSBorder(borderType, 1, "#C0C0C0");
		}
		else
		{
			return IOHelper.createCSSBorder(borderType, borderStyle, color);
		}
	}

	/**
	 * Writes an empty td for a parameter-binding cell. It carries the id, spans, append direction,
	 * editable flag, tooltip, parameter attributes, style class and z-index.
	 */
	private static StringBuffer paramCellElementToTDBuf(CellElement cellElement,
			Report report, int reportIndex, Map<Style, Integer> styleList,int frozenColumn,int frozenRow,byte[][] styleCalculator,List<Param> paramList)
	{
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-').append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1)
		{
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1)
		{
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		}
		 
		if (cellElement.getCellWriteAttr() != null
				&& cellElement.getCellWriteAttr().isAppendable() && cellElement.getCellExpandAttr() != null)
		{
			// Direction 0 marks rows as appendable and 1 marks columns. Any other direction adds
			// nothing, as does a cell that is not appendable or lacks an expand attribute.
			if (cellElement.getCellExpandAttr().getDirection() == 0)
				sBuf.append(" ap=\"row\"");
			else if (cellElement.getCellExpandAttr().getDirection() == 1)
				sBuf.append(" ap=\"col\"");
		}
		 
		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		if (cellGUIAttr == null) cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		// editable state 0: follow the report setting
		if (cellGUIAttr.getEditableState() == 0)
		{
			// A missing report attribute is replaced by a fresh ReportGUIAttr, so that object's
			// default decides editability.
			ReportGUIAttr reportGUIAttr = report.getReportGUIAttr();
			if (reportGUIAttr == null) reportGUIAttr = new ReportGUIAttr();
			if (!reportGUIAttr.isEditable()) sBuf.append(" editable=\"false\"");
		} 
		
		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null)
		{
			sBuf.append(" title='&#10;");
			sBuf.append(tooltip);
			sBuf.append("&#10;'");
		} 
		ParamBinding pb = (ParamBinding)cellElement.getValue();
		String paramId=null;
		String paramName=null;
		Param p=null;
		// Linear scan comparing each Param's name with the binding's id; the first match wins.
		// With no match, both values stay null and are written as the text null.
		for(int i=0;i<paramList.size();i++){
			p=paramList.get(i);
			if(p.getName().equals(pb.getId())){
				paramId=p.getId();
				paramName=p.getName();
				break;
			}
		}
		sBuf.append(" celltype=\"param\"");
		sBuf.append(" paramId=\""+paramId+"\"");
		sBuf.append(" paramName=\""+paramName+"\"");
		
		Style style = cellElement._getStyleWithoutClone();
		if (style == null)
		{ 
			style = Style.DEFAULT_STYLE;
		}
		// Reuses an existing class number or assigns the next one. For example, with the default
		// and two styles registered, a new style gets 3.
		Integer styleIndex = (Integer) styleList.get(style);
		if (styleIndex == null)
		{
			styleIndex = styleList.size(); 
			styleList.put(style, styleIndex);
		} 
		StringBuffer scrollRowThead = new StringBuffer();
		// Must run before the class attribute is written: it fills scrollRowThead with frozen
		// marker classes and may append a style attribute to sBuf.
		appendFrozenStyle(scrollRowThead,style,cellElement,sBuf,frozenColumn,frozenRow,styleCalculator);
		sBuf.append(" class=\"s").append(reportIndex).append('-').append(
				styleIndex).append(scrollRowThead).append("\"");
		// Cells in the frozen corner get 1999 minus the row and all others 998 minus the row.
		// Corner cells therefore stay on top, and within each band upper rows stack above lower
		// ones. For example, row 2 gives 1997 in the corner and 996 elsewhere.
		if (frozenRow > cellElement.getRow() && frozenColumn > cellElement.getColumn())
		{
			sBuf.append(" style=\"z-index: " + (1999 - cellElement.getRow()) + ";\">");
		}
		else {
			sBuf.append(" style=\"z-index: " + ( 998 - cellElement.getRow()) + ";\">"); 
		} 
		sBuf.append("</td>");
		return sBuf;
	}
	
	/**
	 * Acts only when something is frozen. It adds scrollColThead for rows above frozenRow,
	 * scrollRowThead for columns left of frozenColumn, and scrollCR for both. If the style's
	 * generated CSS contains the fragment tested here, it returns after adding the classes,
	 * leaving styleCalculator unmarked and writing no widths.
	 */
	public static void appendFrozenStyle(StringBuffer scrollRowThead, Style style, CellElement cellElement, StringBuffer sBuf, int frozenColumn,
			int frozenRow,byte[][] styleCalculator)
	{
		StringBuffer tdStyle = new StringBuffer();
		if (frozenRow > 0 || frozenColumn > 0)
		{
			if (frozenRow > 0 && frozenRow > cellElement.getRow())
			{
				scrollRowThead.append(" scrollColThead");
			}
			if (frozenColumn > 0 && frozenColumn > cellElement.getColumn())
			{
				scrollRowThead.append(" scrollRowThead");
			}
			if (frozenRow > cellElement.getRow() && frozenColumn > cellElement.getColumn())
			{
				scrollRowThead.append(" scrollCR");
			}
			if (convertStyleToString(style).indexOf("border-left-width:1px;border-bottom-color:#C0C0C0;") != -1)
			{
				return;
			} 
			// Marks the element's whole span. Top and left widths are then written only where the
			// slot above or to the left is unmarked; row-first order guarantees those slots were
			// already visited.
			for (int r = 0; r < cellElement.getRowSpan(); r++)
			{
				for (int c = 0; c < cellElement.getColumnSpan(); c++)
				{
					styleCalculator[r + cellElement.getRow()][c + cellElement.getColumn()] = 1;
				}
			} 
			if (cellElement.getRow() == 0 || styleCalculator[cellElement.getRow() - 1][cellElement.getColumn()] == 0)
			{ 
				tdStyle.append("border-top-width:").append(style.getBorderTop()).append("px;");
			}
			if (cellElement.getColumn() == 0 || styleCalculator[cellElement.getRow()][cellElement.getColumn() - 1] == 0)
			{ 
				tdStyle.append("border-left-width:").append(style.getBorderLeft()).append("px;");
			}
			// Right and bottom widths are written from the border style value whenever it is not
			// 1. For example, style 0 gives 0px, while 1 is left to the class.
			if (style.getBorderRight() != 1)
			{ 
				tdStyle.append("border-right-width:").append(style.getBorderRight()).append("px;");
			}
			if (style.getBorderBottom() != 1)
			{ 
				tdStyle.append("border-bottom-width:").append(style.getBorderBottom()).append("px;");
			}
			if (!StringUtil.isNullOrEmpty(tdStyle.toString()))
			{
				sBuf.append(" style=\"").append(tdStyle.toString()).append("\"");
			}
		}
	}

	/**
	 * Writes the full td for an ordinary cell. It includes data-area and binding-type flags,
	 * append direction, editor metadata, the report info key, the style class, and the value
	 * attributes cv, fm, fmt and dyn, followed by the display text.
	 */
	private static StringBuffer cellElementToTDBuf(CellElement cellElement,
			Report report, int reportIndex, Map<Style, Integer> styleList,int frozenColumn,int frozenRow,byte[][] styleCalculator,List<ReportCell> datas)
	{
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("<td");
		
		sBuf.append(" id=\"").append(new ColumnRow(cellElement.getColumn(), cellElement.getRow())).append('-').append(reportIndex).append("\"");
		if (cellElement.getColumnSpan() > 1)
		{
			sBuf.append(" colSpan=");
			sBuf.append(cellElement.getColumnSpan());
		}
		if (cellElement.getRowSpan() > 1)
		{
			sBuf.append(" rowSpan=");
			sBuf.append(cellElement.getRowSpan());
		} 
		// da marks data-area cells. dt is m for metric bindings and a for attribute bindings.
		if(cellElement.isDataArea()){
			sBuf.append(" da=\"true\"");
		} 
		if(cellElement.getValue() instanceof MetricBinding){
			sBuf.append(" dt=\"m\"");
		} 
		if(cellElement.getValue() instanceof AttributeBinding){
			sBuf.append(" dt=\"a\"");
		} 
		if (cellElement.getCellWriteAttr() != null
				&& cellElement.getCellWriteAttr().isAppendable() && cellElement.getCellExpandAttr() != null)
		{
			if (cellElement.getCellExpandAttr().getDirection() == 0)
				sBuf.append(" ap=\"row\"");
			else if (cellElement.getCellExpandAttr().getDirection() == 1)
				sBuf.append(" ap=\"col\"");
		} 
		CellGUIAttr cellGUIAttr = cellElement.getCellGUIAttr();
		if (cellGUIAttr == null) cellGUIAttr = ReportCoreConstants.DEFAULT_CELLGUIATTR;
		// Editable state 0 follows the report flag and 1 means editable; any other value means not
		// editable. Editor attributes below appear only when the cell is editable.
		boolean editable=false;
		// editable state 0: follow the report setting, 1: editable
		if (cellGUIAttr.getEditableState() == 0)
		{
			ReportGUIAttr reportGUIAttr = report.getReportGUIAttr();
			if (reportGUIAttr == null) reportGUIAttr = new ReportGUIAttr();
			editable = (reportGUIAttr.isEditable());
			if (!reportGUIAttr.isEditable()) sBuf.append(" editable=\"false\"");
		} else {
			editable = (cellGUIAttr.getEditableState() == 1);
		}
		
		String tooltip = cellGUIAttr.getTooltipText();
		if (tooltip != null)
		{
			sBuf.append(" title='&#10;");
			sBuf.append(tooltip);
			sBuf.append("&#10;'");
		}
		
		CellEditorDef cellEditorDef = cellGUIAttr.getCellEditorDef();
		if (cellEditorDef != null && editable)
		{
			if (cellEditorDef instanceof TextCellEditorDef)
			{
				sBuf.append(" editor=\"text\"");
			}
			else if (cellEditorDef instanceof NumberCellEditorDef)
			{
				sBuf.append(" editor=\"number\"");
				NumberCellEditorDef def = (NumberCellEditorDef)cellEditorDef;
				sBuf.append(" mxv=\"").append(def.getMaxValue())
						.append("\"");
				sBuf.append(" mnv=\"").append(def.getMinValue())
						.append("\"");
				sBuf.append(" isdec=\"").append(def.isAllowDecimals())
						.append("\"");
				sBuf.append(" isneg=\"").append(def.isAllowNegative())
						.append("\"");
				sBuf.append(" dec=\"").append(def.getMaxDecimalLength())
						.append("\"");
			}
			else if (cellEditorDef instanceof ParamLinkCellEditorDef)
			{
				sBuf.append(" editor=\"paramComboBox\"");
				ParamLinkCellEditorDef def = (ParamLinkCellEditorDef)cellEditorDef;
				sBuf.append(" paramId=\"")
						.append(
								def.getParamLink().getRefid()).append("\"");
				sBuf.append(" paramName=\"").append(
						def.getParamLink().getName()).append("\"");
				sBuf.append(" paramAlias=\"").append(
						def.getParamLink().getAlias()).append("\"");
				sBuf.append(" paramPath=\"").append(
						def.getParamLink().getPath()).append("\"");
			}
			else if (cellEditorDef instanceof ComboBoxCellEditorDef)
			{
				sBuf.append(" editor=\"comboBox\"");
				StringBuffer comboKeyBuf=new StringBuffer();
				StringBuffer comboValueBuf=new StringBuffer();
				ComboBoxCellEditorDef comboBoxCellEditorDef=(ComboBoxCellEditorDef)cellEditorDef;
				// Keys and values are each joined with ",.;" and then combined as keys,,..;;values
				// in the map's iteration order. For example, {A=1, B=2} gives A,.;B,,..;;1,.;2,
				// and a null map gives just ,,..;;.
				Map comboMap=comboBoxCellEditorDef.getMap();
				if(comboMap!=null){
					Iterator keyIterator=comboMap.keySet().iterator();
					int iCount=0;
					while(keyIterator.hasNext()){
						Object key=keyIterator.next();
						Object value=comboMap.get(key);
						if(iCount!=0){
							comboKeyBuf.append(",.;");
							comboValueBuf.append(",.;");
						}
						comboKeyBuf.append(key);
						comboValueBuf.append(value); 
						iCount++;
					}
				}
				sBuf.append(" map=\"").append(
						comboKeyBuf).append(",,..;;").append(comboValueBuf).append("\"");
			}
			else if (cellEditorDef instanceof DateCellEditorDef)
			{
				sBuf.append(" editor=\"date\"");
			}
			else if (cellEditorDef instanceof FileCellEditorDef)
			{
				sBuf.append(" editor=\"file\"");
			}
		} 
		// The report info key is written only when it is non-blank after trimming.
		ReportInfo reportInfo = (ReportInfo) cellElement.getReportInfo();
		if (reportInfo != null && reportInfo.getKey() != null
				&& reportInfo.getKey().trim().length() > 0)
		{
			sBuf.append(" repInfo=\"true\"");
			sBuf.append(" key=\"").append(reportInfo.getKey())
					.append("\"");
		}
		
		Style style = cellElement._getStyleWithoutClone();
		if (style == null)
		{ 
			style = Style.DEFAULT_STYLE;
		}
		Integer styleIndex = (Integer) styleList.get(style);
		if (styleIndex == null)
		{
			styleIndex = styleList.size(); 
			styleList.put(style, styleIndex);
		} 
		StringBuffer scrollRowThead = new StringBuffer();
		appendFrozenStyle(scrollRowThead,style,cellElement,sBuf,frozenColumn,frozenRow,styleCalculator);
		sBuf.append(" class=\"s").append(reportIndex).append('-').append(
				styleIndex).append(scrollRowThead).append("\"");
		
		// Non-data-area cells render from the element's own value; text stays empty until it is
		// formatted below.
		Object value=cellElement.getValue();
		String text="";
		if(!cellElement.isDataArea()){
			// fm carries the formula content without its first character, escaped. From here on,
			// value is the formula's computed result.
			if(value instanceof Formula)
			{
				sBuf.append(" fm=\"").append(escapeAttribute(((Formula)value).getContent().substring(1))).append("\"");
				value=((Formula)value).getResult();
			} 
			if(value!=null){
				Format fmt=style.getFormat();
				double scale=Double.valueOf(style.getScale()); 
				String type = cellElement.getValueType();
				// cvValue keeps the value before type formatting, so cv holds the raw value while
				// the text shows the formatted one.
				Object cvValue=value;
				
				// For dates, cv uses ReportXMLUtils.dateFmt. The display is reformatted by DATE,
				// DATETIME or TIME value type, compared case-insensitively; other types leave the
				// Date to valueToText.
				if (value instanceof Date) {
					sBuf.append(" cv=\"").append(
						ReportXMLUtils.dateFmt.format((Date)value))
						.append("\"");
					
					if (ValueType.DATE.name().equalsIgnoreCase(type)) {
						if (value instanceof Date) {
							value = bo.formatDate((Date)value, cellElement.getDataFormat());
						} 
					} else if (ValueType.DATETIME.name().equalsIgnoreCase(type)) {
						if (value instanceof Date) {
							value = bo.formatTimestamp((Date)value, cellElement.getDataFormat());
						} 
					} else if (ValueType.TIME.name().equalsIgnoreCase(type)) { 
						if (value instanceof Date) {
							value = bo.formatTime((Date)value, cellElement.getDataFormat());
						} 
					}
				}
				else if(value instanceof MetricBinding)
				{
					sBuf.append(" cv=\"").append(
						((MetricBinding)value).getId()).append(
						"\"");
				}
				else if(value instanceof AttributeBinding)
				{
					sBuf.append(" cv=\"").append(
						((AttributeBinding)value).getId()).append(
						"\"");
				}
				else if(value instanceof ExtendMetricBinding)
				{
					sBuf.append(" cv=\"").append(
						((ExtendMetricBinding)value)
								.getId()).append(
						"\"");
				} 
				else if(value instanceof ExtendAttributeBinding)
				{
					sBuf.append(" cv=\"").append(
						((ExtendAttributeBinding)value)
								.getId()).append(
						"\"");
				} 
				else if(value instanceof ParamBinding)
				{
					sBuf.append(" cv=\"").append(
						((ParamBinding)value)
								.getId()).append(
						"\"");
				} 
				else if(value instanceof DynamicDimBinding)
				{
					sBuf.append(" dyn=\"").append(
						((DynamicDimBinding)value).getType()
								.toString()).append("\"");
					sBuf
							.append(" direct=\"").append(
							((DynamicDimBinding)value)
									.getDirection().toString()).append(
							"\"");
				}
				else if ((value instanceof String && ((String)value).startsWith("制表项:"))
				|| value instanceof BiasTextPainter || value instanceof Image) { 
				} else {
					// When a value type is declared, STRING values are formatted from their string
					// form. INTEGER and DOUBLE values are reformatted only when the value is a
					// Number, parsed from its string form.
					if (!StringUtil.isNullOrEmpty(cellElement.getValueType())) { 
						String valueStr = Utils.objectToString(value);
						if (type.equalsIgnoreCase(ValueType.STRING.name())) {
							value= bo.formatString(valueStr, cellElement.getDataFormat());
						} else if (type.equalsIgnoreCase(ValueType.INTEGER.name())) {
							if (value instanceof Number) {
								value= bo.formatInteger(Integer.valueOf(valueStr), cellElement.getDataFormat());
							} 
						} else if (type.equalsIgnoreCase(ValueType.DOUBLE.name())) {
							if (value instanceof Number) { 
								value= bo.formatDouble(Double.parseDouble(valueStr), cellElement.getDataFormat());
							} 
						}
					}
					// Any remaining Number becomes a double before valueToText; for example,
					// Integer 5 becomes 5.0.
					if (value instanceof Number) {
						try { 
							double dou = ((Number) value).doubleValue();
							value = dou;
						} catch (Exception exp) {
							
						} 
					}
					sBuf.append(" cv=\"").append(escapeAttribute(PaintUtil.valueToText(cvValue, null))).append("\"");
				}
				// fmt is D for date formats, the pattern for decimal formats, and T for the text
				// format or String values. Otherwise no fmt is written.
				if (fmt instanceof SimpleDateFormat)
				{
					sBuf.append(" fmt=\"").append("D").append("\"");
				}
				else if (fmt instanceof DecimalFormat)
				{
					sBuf.append(" fmt=\"").append(
							((DecimalFormat)fmt).toPattern()).append("\"");
				}
				else if (fmt == TextFormat.getInstance() || value instanceof String)
				{
					sBuf.append(" fmt=\"").append("T").append("\"");
				} 
				if (!StringUtil.isNullOrEmpty(text)) { 
				} else {
					text = PaintUtil.valueToText(value, fmt, scale);
				}
				// Besides editor cells, text containing an img tag is kept as markup. Any cell
				// with an editor definition skips encoding, whether or not it is editable.
				if (cellEditorDef != null || text.indexOf("<img") != -1) {
					//如果可以编辑, 不能使用html encode否则转义符显示异常
				} else {
					text = HTMLWriterUtils.htmlEncode(text);
				}
			} 
		} else {
			// Data-area cells look up their value by row and column. A missing entry yields NaN
			// with empty display text, which ends up as &nbsp;.
			ReportCell cell=getReportCell(datas,cellElement.getRow(),cellElement.getColumn());
			sBuf.append(" cv=\"").append(
				escapeAttribute(PaintUtil.valueToText(cell.getValue(), null)))
				.append("\"");
			text=cell.getDisplayValue();
			if (text != null && text.indexOf("<img") == -1) {
				text = HTMLWriterUtils.htmlEncode(text);
			}
		} 
		// Text with the fixed prefix becomes a single space, so the cell shows nothing yet is not
		// replaced by &nbsp;.
		if (text != null && text.startsWith("制表项:")) {
			text = " ";
		} 
		// Null or empty text becomes &nbsp;, so the td is never empty.
		if (StringUtil.isNullOrEmpty(text))
		{
			text = "&nbsp;";
		} 
		sBuf.append('>').append(text);
		sBuf.append("</td>");
		return sBuf;
	}
	
	/**
	 * Replaces the five characters special in a quoted attribute with entities. For example, a<"b"
	 * becomes a&lt;&quot;b&quot;. A null input returns null.
	 */
	private static String escapeAttribute(String s)
	{
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	/**
	 * Linear scan returning the first cell with a matching row and column, so rendering costs grow
	 * with cells times data entries. With no match, it returns a NaN cell with empty display text.
	 */
	private static ReportCell getReportCell(List<ReportCell> datas,int row,int column){
		for(ReportCell cell:datas){
			if(cell.getColumn()==column&&cell.getRow()==row)return cell;
		}
		ReportCell cell=new ReportCell();
		cell.setValue(Double.NaN);
		cell.setDisplayValue("");
		return cell;
	}
}
