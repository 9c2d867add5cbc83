/*
 * Wraps the four ExtendMetric named queries: root metrics of a report, one metric by name within a
 * report, all metrics of a report, and a bulk delete by report that returns the number of rows
 * affected.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class ExtendMetricDAO extends AbstractDAO<ExtendMetric, String> {
	ExtendMetricDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

	public List<ExtendMetric> getReportExtMetric(String id) {
		return findByNamedQuery("ExtendMetric.getRootExtMetric", new Object[] {id});
	}

	public ExtendMetric getByName(String name,String id) {
		// The arguments are bound name first, then report id.
		return (ExtendMetric)findByNamedQueryUnique("ExtendMetric.getByName", new Object[] {name,id});
	}

	public int deleteByReportId(String reportId) {
		return executeNamedQuery("ExtendMetric.deleteByReport", new Object[] {reportId});
	}

	public List<ExtendMetric> getAllByReport(String id) {
		return findByNamedQuery("ExtendMetric.getAllByReport", new Object[] {id});
	}

}
