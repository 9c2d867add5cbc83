package bof.complexreport.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * General static helpers of the web layer: number/object to text, JavaScript escaping, colours,
 * file names and streams.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Plain decimal text of a double: no exponent, no trailing ".0" or zeros ("2.5", "210",
     * "0.001"); NaN/Infinity as Double.toString.
     */
    public static String doubleToString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        // Whole values under 1e15 in magnitude go through long: 210.0 gives "210". Larger ones
        // take the BigDecimal path, which avoids an exponent.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        // Built from Double.toString's shortest text, not the exact binary value, so 0.1 gives
        // "0.1" and 1.0E-3 gives "0.001".
        String text = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
        return text;
    }

    /**
     * Escapes a string for a JavaScript string literal: backslash, both quotes, &lt; &gt;
     * and control characters become \\uXXXX escapes, so the result is safe in single- or
     * double-quoted JS strings, also inside an HTML attribute or a script block; null gives "".
     */
    public static String javascriptEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch < 0x20
                    || ch == 0x2028 || ch == 0x2029) {
                String hex = Integer.toHexString(ch);
                buf.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Normalises line breaks: "\r\n", "\r" and the two-character sequence backslash-n become "\n";
     * null gives null.
     */
    public static String replaceNewLineChar(String text) {
        if (text == null) {
            return null;
        }
        // "\r\n" must go before the lone '\r' step, or it would turn into two line breaks.
        String result = replaceAllString(text, "\r\n", "\n");
        result = result.replace('\r', '\n');
        // A backslash followed by n in the text itself becomes a real line break.
        result = replaceAllString(result, "\\n", "\n");
        return result;
    }

    /**
     * Display text of a value: null gives "", numbers as plain decimal text (parsable by
     * Double.parseDouble), other objects by toString().
     */
    public static String objectToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            return doubleToString(((Double) value).doubleValue());
        }
        if (value instanceof Float) {
            float f = ((Float) value).floatValue();
            if (Float.isNaN(f) || Float.isInfinite(f)) {
                return value.toString();
            }
            // Uses the float's own text, so 0.1f gives "0.1", not the widened double
            // 0.10000000149011612.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) {
            // A scale of 2 on 1.500 gives "1.5"; 1E+2 gives "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /** Creates the directory and its parents; a null or existing directory is left alone. */
    public static void mkdirs(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /** "#rrggbb" of a colour; null gives "". */
    public static String javaColorToCSSColor(Color color) {
        if (color == null) {
            return "";
        }
        // Masking drops the alpha byte; blue gives "ff", padded to "#0000ff".
        String hex = Integer.toHexString(color.getRGB() & 0xFFFFFF);
        return "#" + "000000".substring(hex.length()) + hex;
    }

    /** Replaces every literal occurrence of find by replacement; null source gives null. */
    public static String replaceAllString(String source, String find, String replacement) {
        // An empty find would match at every position, so the source is returned unchanged.
        if (source == null || find == null || find.length() == 0) {
            return source;
        }
        if (replacement == null) {
            replacement = "";
        }
        int index = source.indexOf(find);
        if (index < 0) {
            return source;
        }
        StringBuffer buf = new StringBuffer(source.length());
        int start = 0;
        while (index >= 0) {
            buf.append(source, start, index).append(replacement);
            // The search resumes after the match, so replaced text is not scanned again: "aa" with
            // "a" to "aa" gives "aaaa".
            start = index + find.length();
            index = source.indexOf(find, start);
        }
        buf.append(source.substring(start));
        return buf.toString();
    }

    /** True for characters not allowed in file names: \ / : * ? " &lt; &gt; | and control chars. */
    public static boolean isFileNameInvalidChar(char ch) {
        return ch < 0x20 || ch == '\\' || ch == '/' || ch == ':' || ch == '*' || ch == '?'
                || ch == '"' || ch == '<' || ch == '>' || ch == '|';
    }

    /** Copies the input to the output (neither is closed). */
    public static void copyBinaryTo(InputStream input, OutputStream output) throws IOException {
        if (input == null) {
            throw new IOException("No input");
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        // Flushed but not closed; the caller still owns both streams.
        output.flush();
    }
}
