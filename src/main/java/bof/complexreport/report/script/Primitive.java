package bof.complexreport.report.script;

import java.io.Serializable;

/**
 * Special script values. {@link #NULL} is the formula engine's "no value": it is shown as an
 * empty string, written to SQL as NULL and counts as 0 (or empty) in arithmetic.
 */
public final class Primitive implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The script's "no value". */
	public static final Primitive NULL = new Primitive();

	/**
	 * Private so NULL stays the only instance; callers test it with ==, as ValueVerifier does.
	 */
	private Primitive() {
	}

	/** Keeps the singleton when deserialized. */
	private Object readResolve() {
		return NULL;
	}

	/** NULL is shown as an empty text. */
	public String toString() {
		return "";
	}
}
