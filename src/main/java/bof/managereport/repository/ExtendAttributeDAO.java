/*
 * Wraps the four ExtendAttribute named queries: root attributes of a report, one attribute by name
 * within a report, all attributes of a report, and a bulk delete by report that returns the number
 * of rows affected.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class ExtendAttributeDAO extends AbstractDAO<ExtendAttribute, String> {
	ExtendAttributeDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

	public List<ExtendAttribute> getReportExtAttribute(String id) {
		return findByNamedQuery("ExtendAttribute.getRootExtAttribute", new Object[] {id});
	}

	public ExtendAttribute getByName(String name,String id) {
		// The arguments are bound positionally, name first and report id second, matching the
		// order of the query's placeholders.
		return (ExtendAttribute)findByNamedQueryUnique("ExtendAttribute.getByName", new Object[] {name,id});
	}

	public int deleteByReportId(String reportId) {
		return executeNamedQuery("ExtendAttribute.deleteByReport", new Object[] {reportId});
	}

	public List<ExtendAttribute> getAllByReport(String id) {
		return findByNamedQuery("ExtendAttribute.getAllByReport", new Object[] {id});
	}

}
