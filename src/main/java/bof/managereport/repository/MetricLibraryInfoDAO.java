/*
 * Keeps MetricLibraryInfo rows in step with data sources of the same id: delete and deleteById
 * remove this row first and then the DataSource.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import com.galtanor.repository.GaltaNorDAOFactory;

public class MetricLibraryInfoDAO extends AbstractDAO<MetricLibraryInfo,String>{

	MetricLibraryInfoDAO(){
		super(ManageReportModule.getInstance().getDaoModule());
	}
	
	@Override
	public void delete(MetricLibraryInfo object){
		super.delete(object);
		GaltaNorDAOFactory.getDataSourceDAO().deleteById(object.getId());
	}

	@Override
	public void deleteById(String id){
		super.deleteById(id);
		GaltaNorDAOFactory.getDataSourceDAO().deleteById(id);
	}
	
	/**
	 * Removes only this row and leaves the data source; resourceId must be non-null because
	 * toString is called on it.
	 */
	public void deleteByResourceId(Object resourceId){
		super.deleteById(resourceId.toString());
	}
}
