/*
 * Returns the value of a cell in the current report named by a reference such as "B3", unwrapping
 * a Formula to its computed result. Any other input, or an empty cell, yields Primitive.NULL.
 */
package bof.complexreport.report.script.function;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.ColumnRow;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.script.AbstractFunction;
import bof.complexreport.report.script.Primitive;
import bof.util.StringUtil;

import java.util.Stack;

/**
 * 用于取值.
 *
 */
public class POSITION extends AbstractFunction {

	public Object run(Stack stack) {

		String stateName = (String) stack.pop();
		// The pattern needs one or more non-digit word characters followed by digits, so "B3"
		// passes while "3B" or "B" fail.
		if (!StringUtil.isNullOrEmpty(stateName) && stateName.matches("[\\w&&\\D]+\\d+")) {
			Object obj = null;
			ColumnRow cr = BaseUtils.convertCellStringToColumnRow(stateName);
			if ((cr.getColumn() != -1) && (cr.getRow() != -1)) {
				CellElement cell = getReport().getCellElement(cr.getColumn(), cr.getRow());
				if (cell != null) {
					obj = cell.getValue();
				}
				if (obj != null && obj instanceof Formula) {
					obj = ((Formula) obj).getResult();
				}
			}

			if (obj == null) {
				obj = Primitive.NULL;
			}

			return obj;
		}

		return Primitive.NULL;

	}

}
