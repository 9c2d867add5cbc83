package bof.complexreport.report.core.headerfooter;

/**
 * Current time; the text is the SimpleDateFormat pattern.
 */
public class TimeHFElement extends TextHFElement {

	public TimeHFElement() {
		// Default pattern; readXML replaces it when a text attribute is stored.
		super("HH:mm:ss");
	}
}
