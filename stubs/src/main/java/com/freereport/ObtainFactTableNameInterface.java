/* Stand-in for the customer fact-table hook (com.freereport.ObtainFactTableNameInterface, not part of this product). */
package com.freereport;

import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.MetricLibraryInfo;

import java.sql.Date;
import java.util.List;

/**
 * Stand-in for the customer hook that names the metric fact table (not part of this product): returns
 * the schema prefix plus the fact table of the metric library (the library whose schema prefix matches,
 * else the first one, as ManageReportBO picks it). The report, department, date, currency and interval
 * do not change the table here. Null when there is no library or it has no fact table.
 */
public class ObtainFactTableNameInterface {

	private static final ObtainFactTableNameInterface INSTANCE = new ObtainFactTableNameInterface();

	protected ObtainFactTableNameInterface() {
	}

	public static ObtainFactTableNameInterface getInstance() {
		return INSTANCE;
	}

	public String getTableName(String reportId, String schemaPrefix, String department, Date date,
			String currency, String interval) {
		List<MetricLibraryInfo> libs = ManageDAOFactory.getMetricLibraryInfoDAO().findAll();
		if (libs == null || libs.isEmpty()) {
			return null;
		}
		String prefix = schemaPrefix == null ? "" : schemaPrefix;
		MetricLibraryInfo lib = libs.get(0);
		for (MetricLibraryInfo info : libs) {
			String libPrefix = info.getMetricLibSchemaPrefix();
			if (prefix.equals(libPrefix == null ? "" : libPrefix)) {
				lib = info;
				break;
			}
		}
		String table = lib.getFactTable();
		if (table == null || table.trim().length() == 0) {
			return null;
		}
		return prefix + table.trim();
	}
}
