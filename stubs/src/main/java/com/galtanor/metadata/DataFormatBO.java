/* Stand-in for the platform's DataFormatBO (com.galtanor.metadata.DataFormatBO, not part of this product). */
package com.galtanor.metadata;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's field data-format helper (not part of this product): formats a value with
 * a field's data-format string. Dates use SimpleDateFormat patterns (defaults yyyy-MM-dd,
 * yyyy-MM-dd HH:mm:ss, HH:mm:ss), numbers DecimalFormat patterns (default: plain text), strings a
 * pattern containing {0} for the value (default: the value). A bad pattern gives the default text;
 * a null value gives "".
 */
public class DataFormatBO {

	public String formatDate(Date date, String format) {
		return formatDateWith(date, format, "yyyy-MM-dd");
	}

	public String formatTimestamp(Date date, String format) {
		return formatDateWith(date, format, "yyyy-MM-dd HH:mm:ss");
	}

	public String formatTime(Date date, String format) {
		return formatDateWith(date, format, "HH:mm:ss");
	}

	public String formatDouble(double value, String format) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "";
		}
		if (!isEmpty(format)) {
			try {
				return new DecimalFormat(format).format(value);
			} catch (IllegalArgumentException e) {
				// fall through to the plain text
			}
		}
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	public String formatInteger(int value, String format) {
		if (!isEmpty(format)) {
			try {
				return new DecimalFormat(format).format(value);
			} catch (IllegalArgumentException e) {
				// fall through to the plain text
			}
		}
		return Integer.toString(value);
	}

	public String formatString(String value, String format) {
		if (value == null) {
			return "";
		}
		if (!isEmpty(format) && format.contains("{0}")) {
			return format.replace("{0}", value);
		}
		return value;
	}

	private static String formatDateWith(Date date, String format, String defaultFormat) {
		if (date == null) {
			return "";
		}
		if (!isEmpty(format)) {
			try {
				return new SimpleDateFormat(format).format(date);
			} catch (IllegalArgumentException e) {
				// fall through to the default pattern
			}
		}
		return new SimpleDateFormat(defaultFormat).format(date);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
