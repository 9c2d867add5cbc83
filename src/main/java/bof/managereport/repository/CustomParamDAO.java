/*
 * Reads CustomParam entities through two named queries: one returns a single parameter by id, the
 * other returns a report's parameters of type CUSTOM. Both run through the module's DAO module.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class CustomParamDAO extends AbstractDAO<CustomParam, String>  {

   
    
    public CustomParam getCustomParamById(String id) {
        return (CustomParam)findByNamedQueryUnique("CustomParam.getCustomParamById", new Object[] {id});
    }
    
    public List<CustomParam> getCustomParamByReportId(String reportid) {
    	return findByNamedQuery("CustomParam.getCustomParamByReportId", new Object[] {reportid});
    }
    
    CustomParamDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }
 
}
