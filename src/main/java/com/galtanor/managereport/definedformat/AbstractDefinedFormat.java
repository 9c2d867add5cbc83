package com.galtanor.managereport.definedformat;

import bof.complexreport.report.Report;
import bof.complexreport.report.parameter.Parameter;

import com.galtanor.managereport.ReportCellData;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;

/**
 * Base of user-defined cell formats. A template names a subclass in its Format element; the
 * subclass is created by reflection (public no-arg constructor) and asked, for each cell, for the
 * text to show (format) and optionally for a replacement value (judgeValue), knowing the cell,
 * the report (a WorkBook or sheet) and the report parameters.
 */
public abstract class AbstractDefinedFormat extends Format {
	private static final long serialVersionUID = 1L;

	/** The class name stored in templates; the subclass is instantiated from it. */
	public String getClassName() {
		// Returns the runtime subclass name, never this abstract one, so moving or renaming a
		// subclass breaks templates that name it.
		return getClass().getName();
	}

	/** The text shown for the cell. */
	public abstract String format(ReportCellData cell, Report report, List<Parameter> parameters);

	/** A value that replaces the cell value, or null to keep it. The default keeps it. */
	public Object judgeValue(ReportCellData cell, Report report, List<Parameter> parameters) {
		return null;
	}

	/** Plain java.text.Format use: formats the object as the value of a cell without context. */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Any other object is wrapped as a cell at row 0, column 0 with a null report and null
		// parameters; subclasses must handle both nulls.
		ReportCellData cell = obj instanceof ReportCellData ? (ReportCellData) obj : new ReportCellData(0, 0, obj);
		String text = format(cell, (Report) null, (List<Parameter>) null);
		// A null text appends nothing, rather than the four letters "null".
		return toAppendTo.append(text == null ? "" : text);
	}

	/** Parsing is not supported: returns the remaining text unchanged as a String. */
	public Object parseObject(String source, ParsePosition pos) {
		// Consumes all remaining text, so the parse always looks successful: source "abc" at index
		// 1 returns "bc" and moves the index to 3.
		int index = pos.getIndex();
		pos.setIndex(source.length());
		return source.substring(index);
	}
}
