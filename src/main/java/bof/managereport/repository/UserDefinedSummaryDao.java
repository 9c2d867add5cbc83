/*
 * Queries user-defined summaries within a department code, either all of them or those matching a
 * name; both lookups return lists.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class UserDefinedSummaryDao extends AbstractDAO<UserDefinedSummary, String> {

    /**
     * Unlike the other DAOs in this package, the constructor is public, so code outside the
     * package can create instances.
     */
    public UserDefinedSummaryDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<UserDefinedSummary> getByName(String name, String departmentCode) {
        return findByNamedQuery("UserDefinedSummary.getByName", name, departmentCode);
    }

    public List<UserDefinedSummary> getAll(String departmentCode) {
        return findByNamedQuery("UserDefinedSummary.getAll", departmentCode);
    }
}
