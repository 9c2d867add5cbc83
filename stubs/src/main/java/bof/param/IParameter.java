/* Stand-in for the platform's report parameter contract (bof.param.IParameter, not part of this product). */
package bof.param;

/**
 * A runtime report parameter as a parameter panel holds it: its id, and its current value and
 * display text (the panel's default values).
 */
public interface IParameter {
	String getId();

	/** The current (default) value, as text; may be null. */
	String getValue();

	/** The text shown for the value; may be null. */
	String getDisplayValue();
}
