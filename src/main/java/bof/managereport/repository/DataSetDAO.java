/*
 * Returns the DataSet entities of one DataSetType through the "DataSet.getByType" named query,
 * with the type as its only parameter.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.managereport.util.DataSetType;
import bof.repository.AbstractDAO;

import java.util.List;

public class DataSetDAO extends AbstractDAO<DataSet, String> {
	DataSetDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

	public List<DataSet> getByType(DataSetType type) {
		return findByNamedQuery("DataSet.getByType", new Object[] { type });
	}

	
}
