/*
 * Lets code that expects an Iterator walk an Enumeration; a null enumeration behaves as an empty
 * one.
 */
package bof.complexreport.report.core;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapts an {@link Enumeration} (e.g. request attribute names) to an {@link Iterator}.
 */
public class EnumerationToIterator implements Iterator {

	private final Enumeration enumeration;

	public EnumerationToIterator(Enumeration enumeration) {
		this.enumeration = enumeration;
	}

	public boolean hasNext() {
		return enumeration != null && enumeration.hasMoreElements();
	}

	/**
	 * With a null enumeration this throws as an exhausted iterator would, which matches hasNext
	 * returning false.
	 */
	public Object next() {
		if (enumeration == null) {
			throw new java.util.NoSuchElementException();
		}
		return enumeration.nextElement();
	}

	/**
	 * Enumeration offers no way to remove, so removing is refused.
	 */
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}
