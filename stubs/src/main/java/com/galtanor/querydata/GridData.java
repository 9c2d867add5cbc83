/* Stand-in for the platform's GridData (com.galtanor.querydata.GridData, not part of this product). */
package com.galtanor.querydata;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's query result (not part of this product): column headers (the JDBC
 * column labels, a mutable list) and rows of {@link CellData}.
 */
public class GridData {

	private final List<String> headers;
	private final List<List<CellData>> data;

	public GridData(List<String> headers, List<List<CellData>> data) {
		this.headers = headers == null ? new ArrayList<String>() : headers;
		this.data = data == null ? new ArrayList<List<CellData>>() : data;
	}

	public int getRowsCount() {
		return data.size();
	}

	public int getColumnsCount() {
		return headers.size();
	}

	public List<String> getStringHeaders() {
		return headers;
	}

	public List<List<CellData>> getData() {
		return data;
	}

	public CellData get(int row, int col) {
		return data.get(row).get(col);
	}
}
