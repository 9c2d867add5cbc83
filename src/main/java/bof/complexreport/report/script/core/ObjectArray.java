package bof.complexreport.report.script.core;

import java.util.ArrayList;

/**
 * Value of a reference to an expanded cell or a cell range: all the values, in order. Callers take
 * {@code getValue(0)} when they need one value. toString() joins the values with commas.
 */
public class ObjectArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public ObjectArray() {
		super();
	}

	public void addValue(Object value) {
		add(value);
	}

	public int length() {
		return size();
	}

	public Object getValue(int index) {
		// Throws IndexOutOfBoundsException on an empty array, so getValue(0) needs length() > 0
		// first.
		return get(index);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			Object v = get(i);
			// Null elements print as empty text, so the values 1, null, 3 give "1,,3".
			sb.append(v == null ? "" : v.toString());
		}
		return sb.toString();
	}
}
