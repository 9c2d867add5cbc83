package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.report.ModelXML;

/**
 * Number editor with its constraints: value range, whether decimals and negative numbers are
 * allowed and the maximum number of decimals.
 */
public class NumberCellEditorDef extends CellEditorDef {

	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;
	private boolean allowDecimals = true;
	private boolean allowNegative = true;
	private int maxDecimalLength = 16;

	public NumberCellEditorDef() {
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public boolean isAllowDecimals() {
		return allowDecimals;
	}

	public void setAllowDecimals(boolean allowDecimals) {
		this.allowDecimals = allowDecimals;
	}

	public boolean isAllowNegative() {
		return allowNegative;
	}

	public void setAllowNegative(boolean allowNegative) {
		this.allowNegative = allowNegative;
	}

	public int getMaxDecimalLength() {
		return maxDecimalLength;
	}

	public void setMaxDecimalLength(int maxDecimalLength) {
		this.maxDecimalLength = maxDecimalLength;
	}

	protected void readAttributes(Element editor) {
		minValue = ModelXML.doubleAttr(editor, "minValue", -Double.MAX_VALUE);
		maxValue = ModelXML.doubleAttr(editor, "maxValue", Double.MAX_VALUE);
		allowDecimals = ModelXML.boolAttr(editor, "allowDecimals", true);
		allowNegative = ModelXML.boolAttr(editor, "allowNegative", true);
		maxDecimalLength = ModelXML.intAttr(editor, "maxDecimalLength", 16);
	}

	protected void writeAttributes(PrintWriter w) {
		w.print(" minValue=\"" + minValue + "\" maxValue=\"" + maxValue + "\" allowDecimals=\"" + allowDecimals
				+ "\" allowNegative=\"" + allowNegative + "\" maxDecimalLength=\"" + maxDecimalLength + "\"");
	}
}
