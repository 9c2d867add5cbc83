/*
 * Queries ManageAudit records keyed by report, organization, currency, time, interval and summary
 * flag, and deletes all records of a report. The three list methods build the same HQL with one
 * placeholder per organization id. They bind the ids first and the five other filters after them,
 * and they differ only in the summary-flag condition: a value the caller gives, the literal
 * "default", or any flag other than "default".
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;

public class ManageAuditDAO extends AbstractDAO<ManageAudit, String> {
	
	ManageAuditDAO() {
		super(ManageReportModule.getInstance().getDaoModule());
	}

	public ManageAudit getByInfo(String reportId, String orgId, String currencyCode, Date time, String interval, String summaryFlag) {
		// The six values are bound positionally in this order: report, organization, currency,
		// time, interval, summary flag.
		return (ManageAudit)findByNamedQueryUnique("ManageAudit.getByInfo", new Object[] {reportId, orgId, currencyCode, time, interval, summaryFlag});
	}

	public int deleteByReportId(String reportId) {
		return executeNamedQuery("ManageAudit.deleteByReportId", new Object[] {reportId});
	}

	/**
	 * An empty id list returns null, not an empty list. For example, ids X, Y and Z give "in
	 * (?,?,?)"; the binding loop leaves j at 3, so currency binds at 3, time at 4, interval at 5,
	 * reportId at 6 and summaryFlag at 7.
	 */
	public List<ManageAudit> getByOrgIds(List<String> orgIds, String currency, Date time, String interval, String reportId, String summaryFlag) {
		if(orgIds.size() == 0){
			return null;
		}
		String sql = "from ManageAudit u where u.organizationId in (?";
		for(int i = 1; i < orgIds.size(); i++){
			sql += ",?";
		}
		sql += ") and u.currencyCode = ? and u.time = ? and u.interval = ? and  u.reportId = ? and u.summaryFlag = ?";
		Query query = ((Query) daoModule.createQuery(sql)).setCacheable(true);
		int j = 0;
		for(j = 0; j < orgIds.size(); j++){
			query.setParameter(j, orgIds.get(j));
		}
		query.setParameter(j++, currency);
		query.setParameter(j++, time);
		query.setParameter(j++, interval);
		query.setParameter(j++, reportId);
		query.setParameter(j++, summaryFlag);
		return query.list();
	}
	
	/**
	 * Same query as getByOrgIds, with the summary flag fixed to "default".
	 */
	public List<ManageAudit> getDefaultByOrgIds(List<String> orgIds, String currency, Date time, String interval, String reportId) {
		if(orgIds.size() == 0){
			return null;
		}
		String sql = "from ManageAudit u where u.organizationId in (?";
		for(int i = 1; i < orgIds.size(); i++){
			sql += ",?";
		}
		sql += ") and u.currencyCode = ? and u.time = ? and u.interval = ? and  u.reportId = ? and u.summaryFlag = ?";
		Query query = ((Query) daoModule.createQuery(sql)).setCacheable(true);
		int j = 0;
		for(j = 0; j < orgIds.size(); j++){
			query.setParameter(j, orgIds.get(j));
		}
		query.setParameter(j++, currency);
		query.setParameter(j++, time);
		query.setParameter(j++, interval);
		query.setParameter(j++, reportId);
		query.setParameter(j++, "default");
		return query.list();
	}
	/**
	 * The "!=" condition returns the records of every summary flag except "default".
	 */
	public List<ManageAudit> getCustomByOrgIds(List<String> orgIds, String currency, Date time, String interval, String reportId) {
		if(orgIds.size() == 0){
			return null;
		}
		String sql = "from ManageAudit u where u.organizationId in (?";
		for(int i = 1; i < orgIds.size(); i++){
			sql += ",?";
		}
		sql += ") and u.currencyCode = ? and u.time = ? and u.interval = ? and  u.reportId = ? and u.summaryFlag != ?";
		Query query = ((Query) daoModule.createQuery(sql)).setCacheable(true);
		int j = 0;
		for(j = 0; j < orgIds.size(); j++){
			query.setParameter(j, orgIds.get(j));
		}
		query.setParameter(j++, currency);
		query.setParameter(j++, time);
		query.setParameter(j++, interval);
		query.setParameter(j++, reportId);
		query.setParameter(j++, "default");
		return query.list();
	}
}
