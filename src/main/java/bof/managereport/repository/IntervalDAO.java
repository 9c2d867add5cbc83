/*
 * Looks up a single Interval by its name or by its code through two named queries, each taking
 * that value as its only parameter.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

public class IntervalDAO extends AbstractDAO<Interval, String> {
	IntervalDAO() {
		super(ManageReportModule.getInstance().getDaoModule());
	}

	public Interval getByName(String name) {
		return (Interval) findByNamedQueryUnique("Interval.getByName", new Object[] { name });
	}
	
	public Interval getByCode(String code) {
		return (Interval) findByNamedQueryUnique("Interval.getByCode", new Object[] { code });
	}

}
