/* Stand-in for the platform's common error codes (bof.util.CommonErrorCode, not part of this product). */
package bof.util;

/** Error codes shared by all modules; toString gives "NAME:localized message". */
public enum CommonErrorCode {
	UNKOWN_ERROR, SESSION_INVALID;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	public String toString() {
		return name() + ":" + helper.getMessage(name());
	}
}
