/*
 * Reads and deletes ManageReport records through the module's DAO module. Deleting a report also
 * removes its templates and the audit, extended attribute, extended metric and report map rows
 * keyed by its id. deleteById loads the entity first so that the same cascade runs.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class ManageReportDAO extends AbstractDAO<ManageReport,String>{
	
	ManageReportDAO(){
		super(ManageReportModule.getInstance().getDaoModule());
	}
	/**
	 * 根据报表名,获得报表对象
	 * @param name
	 * @return
	 */
	public ManageReport getByName(String name) {
		return (ManageReport) findByNamedQueryUnique("ManageReport.getByName",name);
	}
	
	@SuppressWarnings("unchecked")
	public List<ManageReport> getByNameList(List<String> nameList) {
		List<ManageReport> manageReportList = new ArrayList<ManageReport>();
		// A null or empty list returns a fresh empty list without querying, which also avoids
		// sending an empty in-list to the database.
		if(nameList != null && nameList.size() != 0){
			String selectSql = "from ManageReport where name in (:names)";
			Query query = ((Query) daoModule.createQuery(selectSql)).setCacheable(true);
			// names are bound as parameters rather than concatenated into the query
			query.setParameterList("names", nameList);
			manageReportList = query.list();
		}
		return manageReportList;
	}
	
	
	@Override
	public void delete(ManageReport report) {
		// Dependent rows are removed before super.delete, so the report row goes last; each
		// template goes through ReportTemplateDAO.delete one by one rather than through a bulk
		// query.
		List<ReportTemplate> templates = report.getTemplates();
		if(templates != null) {
			ReportTemplateDAO templateDAO = ManageDAOFactory.getReportTemplateDAO();
			for(ReportTemplate template : report.getTemplates()) {
				templateDAO.delete(template);
			}
		}
		ManageDAOFactory.getManageAuditDAO().deleteByReportId(report.getId());
		ManageDAOFactory.getExtendAttributeDAO().deleteByReportId(report.getId());
		ManageDAOFactory.getExtendMetricDAO().deleteByReportId(report.getId());
		ManageDAOFactory.getReportMapDAO().deleteByReportId(report.getId());
		super.delete(report);
	}
	
	@Override
	public void deleteById(String reportId) {
		ManageReport report = (ManageReport) load(reportId);
		if(report != null) {
			this.delete(report);
		}
	}
	
	
}
