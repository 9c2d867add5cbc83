/*
 * Lists a report's user-defined time entries, fetches one by name and id, and bulk-deletes a
 * report's entries. It follows the department DAO's pattern, using UserDefinedTime named queries.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class UserDefinedTimeDao extends AbstractDAO<UserDefinedTime, String> {

    UserDefinedTimeDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<UserDefinedTime> getReportUserDefinedDepartments(String id) {
        return findByNamedQuery("UserDefinedTime.getAllByReport", id);
    }

    public UserDefinedTime getByName(String name, String id) {
        // The name is bound before the id, in that order.
        return (UserDefinedTime) findByNamedQueryUnique("UserDefinedTime.getByName", name, id);
    }

    public int deleteByReportId(String reportId) {
        return executeNamedQuery("UserDefinedTime.deleteByReport", reportId);
    }
}
