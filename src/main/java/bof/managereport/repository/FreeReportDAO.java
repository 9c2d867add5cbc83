/*
 * Looks up FreeReport entities by a single name or by a list of names. It replaces the inherited
 * delete by id with one that first clears the report's rules, tab parameters and tab items through
 * ManageDAOFactory, then deletes the report itself.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class FreeReportDAO extends AbstractDAO<FreeReport, String> {
    FreeReportDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }
    
    public FreeReport getByName(String name) {
        return (FreeReport)findByNamedQueryUnique("FreeReport.getByName", new Object[] {name});
    }
    
    /**
     * Null or empty input returns a new empty list without running a query. Otherwise each name
     * gets one "?" and is bound in list order, so three names give "name in (?, ?, ?)".
     */
    public List<FreeReport> getByNameList(List<String> nameList) {
    	List<FreeReport> freeReportList = new ArrayList<FreeReport>();
    	if(null == nameList || nameList.size() == 0) {
    		return freeReportList;
    	}
    	// one placeholder per name
    	String names = "";
    	for(String name : nameList) {
    		if(names.length() == 0) {
    			names = "?";
    		} else {
    			names = names + ", ?";
    		}
    	}
    	String selectSql = "from FreeReport where name in (" + names +")";
    	Query query = ((Query) daoModule.createQuery(selectSql))
    			.setCacheable(true);
    	int j = 0;
    	for(String name : nameList) {
    		query.setParameter(j++, name);
    	}
    	return query.list();
    }
    
    //重写delete函数
    @Override
    public void deleteById(String reportId) {
    	// The dependent rows are deleted before the report. Those deletes run whatever load
    	// returns; the report row itself is deleted only when load gives a non-null object.
    	FreeReport report = (FreeReport)load(reportId);
    	ManageDAOFactory.getFRuleDAO().deleteByReportId(reportId);
    	ManageDAOFactory.getReportTabParamDao().deleteByReportId(reportId);
    	ManageDAOFactory.getTabItemDao().deleteByReportId(reportId);
        if(report != null) {
            delete(report);
        }
    }
}
