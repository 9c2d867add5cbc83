package bof.complexreport.report.script;

import bof.complexreport.report.Report;
import bof.complexreport.report.WorkBook;

import java.util.Stack;

/**
 * One formula function. The {@link Calculator} finds the subclass
 * {@code bof.complexreport.report.script.function.<NAME>} by upper-cased name, sets the current
 * WorkBook and Report, then calls {@link #run(Stack)} with a fresh stack holding only the
 * evaluated arguments of this call, the first argument on top.
 */
public abstract class AbstractFunction {
	/**
	 * The Calculator creates a new instance for every call and sets these two just before run(),
	 * so they describe only that call's context and may be null.
	 */
	private WorkBook workBook;
	private Report report;

	/**
	 * Runs the function.
	 *
	 * @param stack the evaluated arguments, first argument on top
	 * @return the result (Double, String, Date, ObjectArray, Primitive.NULL, ...)
	 */
	public abstract Object run(Stack stack);

	public WorkBook getWorkBook() {
		return workBook;
	}

	public void setWorkBook(WorkBook workBook) {
		this.workBook = workBook;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}
}
