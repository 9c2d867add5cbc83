package bof.complexreport.report.script;

/**
 * Resolves names met by the {@link Calculator}: cell references ("B3", "A1:B3", "Sheet1!B3"),
 * and "$param" names. An implementation returns null when it does not know the name, and the
 * Calculator then falls back to its own parameters and to the cells of the current report.
 */
public interface NameSpace {

	/**
	 * @param name the normalised reference text (column letters upper-case, "$" absolute markers
	 *            removed) or a parameter name with its leading "$"
	 * @param calculator the calculator asking (gives the current WorkBook/Report)
	 * @return the value, or null when the name is unknown here
	 */
	Object getVariable(String name, Calculator calculator);
}
