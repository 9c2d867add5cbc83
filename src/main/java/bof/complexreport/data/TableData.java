package bof.complexreport.data;

import bof.complexreport.report.parameter.Parameter;

/**
 * Tabular data source behind DSColumn cells: named columns, rows of values, the parameters it was
 * queried with. A Report holds its TableData by name ({@code putTableData/getTableData}).
 */
public interface TableData {

	int getRowCount();

	int getColumnCount();

	String getColumnName(int column);

	Object getValueAt(int row, int column);

	Parameter[] getParameters();

	/** Frees what the data holds (result sets, caches). */
	void release() throws Exception;
}
