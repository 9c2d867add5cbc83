/* Stand-in for the platform's string utilities (bof.util.StringUtil, not part of this product). */
package bof.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Null-safe string helpers used all over the module: emptiness tests, literal split/replace,
 * Base64 decoding of client-sent XML and HTML escaping of display values.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Splits at every occurrence of the literal separator; empty pieces between separators are kept.
	 * A null or empty string gives an empty list.
	 */
	public static List<String> split(String s, String sep) {
		List<String> list = new ArrayList<String>();
		if (isNullOrEmpty(s)) {
			return list;
		}
		if (isNullOrEmpty(sep)) {
			list.add(s);
			return list;
		}
		int from = 0;
		int idx;
		while ((idx = s.indexOf(sep, from)) >= 0) {
			list.add(s.substring(from, idx));
			from = idx + sep.length();
		}
		list.add(s.substring(from));
		return list;
	}

	/** Literal (non-regex) replacement of every occurrence; null text stays null. */
	public static String replace(String s, String target, String replacement) {
		if (s == null || isNullOrEmpty(target)) {
			return s;
		}
		return s.replace(target, replacement == null ? "" : replacement);
	}

	/** Decodes Base64 text (standard or MIME alphabet) into a UTF-8 string; null stays null. */
	public static String getFromBASE64(String s) {
		if (s == null) {
			return null;
		}
		byte[] bytes = Base64.getMimeDecoder().decode(s.trim());
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Escapes the HTML special characters of a display value. */
	public static String replaceHTML(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reverses HTML escaping (named entities used by replaceHTML and numeric entities); null stays null. */
	public static String decodeHTML(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				String rep = null;
				if (ent.equals("amp")) {
					rep = "&";
				} else if (ent.equals("lt")) {
					rep = "<";
				} else if (ent.equals("gt")) {
					rep = ">";
				} else if (ent.equals("quot")) {
					rep = "\"";
				} else if (ent.equals("apos")) {
					rep = "'";
				} else if (ent.equals("nbsp")) {
					rep = " ";
				} else if (ent.startsWith("#")) {
					try {
						int code = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16)
								: Integer.parseInt(ent.substring(1));
						rep = new String(Character.toChars(code));
					} catch (RuntimeException e) {
						rep = null;
					}
				}
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Numeric equality of two strings ("1" equals "1.0"); false when either side does not parse. */
	public static boolean parseDoubleEquals(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		try {
			return Double.parseDouble(a.trim()) == Double.parseDouble(b.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
