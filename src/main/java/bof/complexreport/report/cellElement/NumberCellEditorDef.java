/*
 * Holds the limits a fill-in number editor applies and stores each one as an attribute of the
 * Editor element. The defaults leave the editor unrestricted: the whole finite double range,
 * decimals and negatives allowed, and up to 16 decimals.
 */
package bof.complexreport.report.cellElement;

import java.io.PrintWriter;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.core.BaseXMLUtils;

/**
 * Number editor with its constraints: value range, whether decimals and negative numbers are
 * allowed and the maximum number of decimals.
 */
public class NumberCellEditorDef extends CellEditorDef {

	/**
	 * -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would instead be the
	 * smallest positive value.
	 */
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

	public double getMaxValue() {
		return maxValue;
	}

	public boolean isAllowDecimals() {
		return allowDecimals;
	}

	public boolean isAllowNegative() {
		return allowNegative;
	}

	public int getMaxDecimalLength() {
		return maxDecimalLength;
	}

	protected void readAttributes(Element editor) {
		minValue = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(editor, "minValue"), -Double.MAX_VALUE);
		maxValue = BaseXMLUtils.parseDouble(BaseUtils.getAttrValue(editor, "maxValue"), Double.MAX_VALUE);
		allowDecimals = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(editor, "allowDecimals"), true);
		allowNegative = BaseXMLUtils.parseBoolean(BaseUtils.getAttrValue(editor, "allowNegative"), true);
		maxDecimalLength = BaseXMLUtils.parseInt(BaseUtils.getAttrValue(editor, "maxDecimalLength"), 16);
	}

	/**
	 * Every attribute is always written, each with the leading blank the base class requires.
	 */
	protected void writeAttributes(PrintWriter w) {
		w.print(" minValue=\"" + minValue + "\" maxValue=\"" + maxValue + "\" allowDecimals=\"" + allowDecimals
				+ "\" allowNegative=\"" + allowNegative + "\" maxDecimalLength=\"" + maxDecimalLength + "\"");
	}
}
