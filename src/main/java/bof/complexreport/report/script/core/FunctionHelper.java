package bof.complexreport.report.script.core;

/**
 * Small helpers for script functions.
 */
public final class FunctionHelper {

	private FunctionHelper() {
	}

	/**
	 * Turns a double into a script value: a boxed Double (NaN stays NaN, whole numbers stay Double).
	 */
	public static Object parsePrimitiveDouble(double value) {
		// Infinity and NaN stay Doubles too; no value is turned into Primitive.NULL.
		return Double.valueOf(value);
	}
}
