package bof.complexreport.report.core;

import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.NameSpace;
import bof.complexreport.report.script.Primitive;

/**
 * Evaluation of a formula in the context of a WorkBook and one of its sheets.
 */
public class ScriptUtils {

	private ScriptUtils() {
	}

	/**
	 * Evaluates the formula's content with the calculator, the current WorkBook and sheet set to the
	 * given ones, and returns the value (the formula's result is not changed). current may be the
	 * FCellElement the formula belongs to: relative references of a LinNameSpace then take the copies
	 * of the same records; otherwise null.
	 */
	public static Object executeFormula(Calculator calculator, Formula formula, WorkBook workBook, Report report,
			Object current) {
		if (calculator == null || formula == null || formula.getContent() == null) {
			return Primitive.NULL;
		}
		if (workBook != null) {
			calculator.setCurrentWorkBook(workBook);
		}
		if (report != null) {
			calculator.setCurrentReport(report);
		}
		NameSpace ns = calculator.getNameSpace();
		SheetExecuter.LinNameSpace lin = ns instanceof SheetExecuter.LinNameSpace ? (SheetExecuter.LinNameSpace) ns
				: null;
		FCellElement previous = lin == null ? null : lin.getCurrent();
		try {
			if (lin != null && current instanceof FCellElement) {
				lin.setCurrent((FCellElement) current);
			}
			return calculator.eval(formula.getContent());
		} finally {
			if (lin != null && current instanceof FCellElement) {
				lin.setCurrent(previous);
			}
		}
	}
}
