/*
 * Turns BigDecimals, BigIntegers, other numbers and numeric strings into Chinese upper-case
 * currency text. format converts the input with toBigDecimal and passes it to toChinese. toChinese
 * splits the rounded amount into integer yuan plus jiao and fen digits, and spells the integer
 * part through integerText in groups of four digits.
 */
package bof.complexreport.report.cellElement;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a number as Chinese upper-case currency text, e.g. 1001.5 as 壹仟零壹元伍角整. Values are
 * rounded half-up to the fen (0.01). Parsing is not supported (parseObject reports an error
 * position).
 */
public class ChineseCurrencyFormat extends Format {

	private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] GROUP_UNITS = { "", "万", "亿", "万亿", "亿亿" };

	public ChineseCurrencyFormat() {
	}

	/**
	 * Input that toBigDecimal cannot convert, such as NaN, infinity or a non-numeric string, is
	 * appended as its own toString text; null appends nothing.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		BigDecimal value = toBigDecimal(obj);
		if (value == null) {
			if (obj != null) {
				toAppendTo.append(obj.toString());
			}
			return toAppendTo;
		}
		toAppendTo.append(toChinese(value));
		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition pos) {
		pos.setErrorIndex(pos.getIndex());
		return null;
	}

	private static BigDecimal toBigDecimal(Object obj) {
		if (obj instanceof BigDecimal) {
			return (BigDecimal) obj;
		}
		if (obj instanceof BigInteger) {
			return new BigDecimal((BigInteger) obj);
		}
		if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return null;
			}
			// Building from the number's decimal text keeps 0.1 as 0.1 instead of the long binary
			// expansion that new BigDecimal(double) would give.
			return new BigDecimal(obj.toString().indexOf('E') >= 0 ? Double.toString(d) : obj.toString());
		}
		if (obj instanceof String) {
			try {
				return new BigDecimal(((String) obj).trim());
			} catch (NumberFormatException exp) {
				return null;
			}
		}
		return null;
	}

	/** Chinese upper-case currency text of a value. */
	public static String toChinese(BigDecimal value) {
		StringBuilder sb = new StringBuilder();
		// The sign is handled before rounding, so every later step works on a non-negative value.
		if (value.signum() < 0) {
			sb.append("负");
			value = value.negate();
		}
		value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
		BigInteger integerPart = value.toBigInteger();
		// fraction is the rounded cents, 0 to 99: 12.345 rounds to 12.35, so fraction is 35, jiao
		// 3 and fen 5.
		int fraction = value.subtract(new BigDecimal(integerPart)).movePointRight(2).intValue();
		int jiao = fraction / 10;
		int fen = fraction % 10;

		boolean hasInteger = integerPart.signum() > 0;
		if (hasInteger) {
			sb.append(integerText(integerPart.toString())).append("元");
		}
		if (jiao == 0 && fen == 0) {
			if (!hasInteger) {
				sb.append("零元");
			}
			sb.append("整");
			return sb.toString();
		}
		if (jiao > 0) {
			sb.append(DIGITS[jiao]).append("角");
		} else if (hasInteger) {
			sb.append("零");
		}
		if (fen > 0) {
			sb.append(DIGITS[fen]).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	/**
	 * Walks the digits from the most significant one, pos being the power of ten. 零 is written
	 * once for a run of zeros and only before a later nonzero digit, and a group unit follows each
	 * four-digit group that holds a nonzero digit. For 100001: 壹拾, then 万 at pos 4, zeros pending,
	 * then 零壹, giving 壹拾万零壹.
	 */
	private static String integerText(String digits) {
		int len = digits.length();
		if ((len + 3) / 4 > GROUP_UNITS.length) {
			return digits; // beyond 10^20: no unit names left
		}
		StringBuilder sb = new StringBuilder();
		boolean zeroPending = false;
		boolean groupHasValue = false;
		for (int i = 0; i < len; i++) {
			int d = digits.charAt(i) - '0';
			int pos = len - 1 - i;
			if (d == 0) {
				zeroPending = true;
			} else {
				if (zeroPending && sb.length() > 0) {
					sb.append(DIGITS[0]);
				}
				zeroPending = false;
				sb.append(DIGITS[d]).append(UNITS[pos % 4]);
				groupHasValue = true;
			}
			if (pos % 4 == 0) {
				if (groupHasValue) {
					sb.append(GROUP_UNITS[pos / 4]);
				}
				groupHasValue = false;
			}
		}
		return sb.toString();
	}
}
