/*
 * Lists a report's user-defined departments, fetches one by name within an id, and bulk-deletes a
 * report's departments, all through named queries.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class UserDefinedDepartmentDao extends AbstractDAO<UserDefinedDepartment, String> {

    UserDefinedDepartmentDao() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

    public List<UserDefinedDepartment> getReportUserDefinedDepartments(String id) {
        return findByNamedQuery("UserDefinedDepartment.getAllByReport", id);
    }

    public UserDefinedDepartment getByName(String name, String id) {
        // The name is bound before the id, and the unique result is cast, so the named query has
        // to yield a UserDefinedDepartment.
        return (UserDefinedDepartment) findByNamedQueryUnique("UserDefinedDepartment.getByName", name, id);
    }

    public int deleteByReportId(String reportId) {
        return executeNamedQuery("UserDefinedDepartment.deleteByReport", reportId);
    }
}
