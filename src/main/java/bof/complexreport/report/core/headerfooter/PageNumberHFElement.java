package bof.complexreport.report.core.headerfooter;

/**
 * Number of the current page.
 */
public class PageNumberHFElement extends TextHFElement {

	public PageNumberHFElement() {
		// Empty text; the painter shows its own page number instead.
		super("");
	}
}
