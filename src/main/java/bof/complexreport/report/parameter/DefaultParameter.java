package bof.complexreport.report.parameter;

/**
 * The plain report parameter (name and value); also used for the server's global parameters,
 * read from {@code <Parameter>} elements with readXML.
 */
public class DefaultParameter extends Parameter {

	public DefaultParameter() {
	}

	/**
	 * The type stays TYPE_STRING and there is no editor.
	 */
	public DefaultParameter(String name, Object value) {
		super(name, value);
	}
}
