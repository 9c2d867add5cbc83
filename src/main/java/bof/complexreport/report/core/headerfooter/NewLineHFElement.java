package bof.complexreport.report.core.headerfooter;

/**
 * Line break inside a header/footer list.
 */
public class NewLineHFElement extends TextHFElement {

	public NewLineHFElement() {
		// This text is never painted; the painter only starts a new line here.
		super("");
	}
}
