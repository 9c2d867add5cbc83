package bof.complexreport.report.core.headerfooter;

/**
 * Total number of pages.
 */
public class NumberOfPageHFElement extends TextHFElement {

	public NumberOfPageHFElement() {
		// Empty text; at paint time the shared page count is shown instead.
		super("");
	}
}
