/* Stand-in for the platform's error type (bof.BOFException, not part of this product). */
package bof;

/**
 * Unchecked platform error carrying an error-code enum; the message is the code's toString
 * (for the module's codes "NAME:localized message"), with an optional detail text.
 */
public class BOFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Enum<?> code;
	private String detail;

	public BOFException(Enum<?> code) {
		super(code == null ? null : code.toString());
		this.code = code;
	}

	public BOFException(Enum<?> code, Throwable cause) {
		super(code == null ? null : code.toString(), cause);
		this.code = code;
	}

	public Enum<?> getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	/** Sets the detail and returns this exception, so it can be chained inside a throw. */
	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String toString() {
		String s = super.toString();
		return detail == null ? s : s + " (" + detail + ")";
	}
}
