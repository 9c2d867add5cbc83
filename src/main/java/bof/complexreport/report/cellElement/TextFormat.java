package bof.complexreport.report.cellElement;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format meaning "show the value as text": format gives the value's plain text and parse returns
 * the text unchanged. Callers compare with the shared instance from {@link #getInstance()}.
 */
public class TextFormat extends Format {

	private static final TextFormat INSTANCE = new TextFormat();

	public TextFormat() {
	}

	public static TextFormat getInstance() {
		return INSTANCE;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj != null) {
			toAppendTo.append(obj.toString());
		}
		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition pos) {
		if (source == null) {
			return null;
		}
		// Returns the text from the parse position onward and moves the position to the end, so
		// Format.parseObject(String) succeeds.
		String text = source.substring(pos.getIndex());
		pos.setIndex(source.length());
		return text;
	}

	public boolean equals(Object obj) {
		// Every TextFormat equals every other, so a comparison with getInstance() also holds for
		// separately created instances.
		return obj instanceof TextFormat;
	}

	public int hashCode() {
		return TextFormat.class.hashCode();
	}

	/** Reflection-created copies resolve to the shared instance when deserialized. */
	private Object readResolve() {
		return INSTANCE;
	}
}
