/*
 * Finds a ParamLink by name through the named query ParamLink.getByName, using the module's DAO
 * module.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

public class ParamLinkDAO extends AbstractDAO<ParamLink,String>{
	ParamLinkDAO(){
		super(ManageReportModule.getInstance().getDaoModule());
	}
	
	public ParamLink getByName(String name) {
		return (ParamLink)findByNamedQueryUnique("ParamLink.getByName",name);
	}
}
