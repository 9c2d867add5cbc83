/* Stand-in for json-lib's error type (bof.net.sf.json, repackaged json-lib 1.x; not part of this product). */
package bof.net.sf.json;

/** Unchecked JSON parse/access error. */
public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
