/*
 * Finds and bulk-deletes a report's tab items, by key or for the whole report, and can prune a
 * report down to a given set of keys.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

import org.hibernate.Query;

public class TabItemDao extends AbstractDAO<TabItem, String> {

    TabItemDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<TabItem> getTabItemByKey(String reportId, String key) {
        return findByNamedQuery("TabItem.getTabItemByKey", reportId, key);
    }

    public int deleteByReportId(String reportId) {
        return executeNamedQuery("TabItem.deleteByReportId", reportId);
    }

    public int deleteByReportAndKey(String reportId, String key) {
        return executeNamedQuery("TabItem.deleteByKey", reportId, key);
    }

    public int deleteByReportNotInKey(String reportId, List<String> keys) {
        // An empty list keeps no key, so every item of the report is deleted and no empty list is
        // bound to not in; a null list throws NullPointerException here. Example: keys [a, b]
        // deletes the report's items whose key is neither a nor b.
        if(keys.size() == 0) return deleteByReportId(reportId);
        // keys are bound as a parameter list rather than concatenated into the query
        String sql = "delete from TabItem t where t.key not in ( :keys ) and t.reportId = :reportId";
        Query query = (Query) daoModule.createQuery(sql);
        query.setParameterList("keys", keys);
        query.setParameter("reportId", reportId);
        // Returns the number of deleted rows as reported by executeUpdate.
        return query.executeUpdate();
    }
}
