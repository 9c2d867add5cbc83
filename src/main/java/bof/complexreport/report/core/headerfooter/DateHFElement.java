package bof.complexreport.report.core.headerfooter;

/**
 * Current date; the text is the SimpleDateFormat pattern.
 */
public class DateHFElement extends TextHFElement {

	public DateHFElement() {
		// Default pattern; readXML replaces it when a text attribute is stored.
		super("yyyy-MM-dd");
	}
}
