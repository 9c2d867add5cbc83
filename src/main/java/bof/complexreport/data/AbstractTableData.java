package bof.complexreport.data;

import bof.complexreport.report.parameter.Parameter;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Base class of table data: no parameters, nothing to release, a shallow clone, a column lookup by
 * name, and XML methods for subclasses that mark themselves XMLable. The base keeps no persistent
 * state, so its readXML/writeXML read and write nothing; subclasses with state override them.
 */
public abstract class AbstractTableData implements TableData, Cloneable {

	public Parameter[] getParameters() {
		// A new empty array on every call.
		return new Parameter[0];
	}

	/**
	 * Nothing to release in the base.
	 */
	public void release() throws Exception {
	}

	public Object clone() throws CloneNotSupportedException {
		// Shallow: subclass fields are shared with the original.
		return super.clone();
	}

	/** Reads the state written by {@link #writeXML(PrintWriter)}; the base has none. */
	public void readXML(Element element) {
	}

	/** Writes this data's inner XML content; the base has none. */
	public void writeXML(PrintWriter writer) {
	}
}
