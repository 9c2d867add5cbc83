package bof.complexreport.report.core;

import bof.complexreport.report.cellElement.CellGUIAttr;

/**
 * Constants of the report engine core.
 */
public class ReportCoreConstants {

	/**
	 * GUI attribute used for a cell that has none: visible, content and background printed, editable
	 * state 0 (inherit the report's setting). Shared: do not modify.
	 */
	public static final CellGUIAttr DEFAULT_CELLGUIATTR = new CellGUIAttr();

	private ReportCoreConstants() {
	}
}
